/*
 * Hosts the app's single screen. The activity builds a Compose column of top bar, alert strip, the
 * current tab's screen and bottom bar, and draws the alert detail, place picker and update dialog
 * over it. The selected tab is Compose state, so a bottom-bar tap or a launching intent's "view"
 * extra recomposes the body. Place, alerts and dialog visibility come from one shared WxViewModel
 * that the bars, screens and dialogs read and write. On a fresh start, not a recreation, it checks
 * for updates, schedules alerts if they are enabled and asks for notification permission.
 */
package com.garronex.wx

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope

import com.garronex.wx.alerts.AlertScheduler
import com.garronex.wx.data.Alert
import com.garronex.wx.prefs.Prefs
import com.garronex.wx.ui.AlertStrip
import com.garronex.wx.ui.MoreScreen
import com.garronex.wx.ui.NowScreen
import com.garronex.wx.ui.PlacePicker
import com.garronex.wx.ui.RadarScreen
import com.garronex.wx.ui.TenDayScreen
import com.garronex.wx.ui.UpdateDialog
import com.garronex.wx.ui.Wx
import com.garronex.wx.ui.WxViewModel
import com.garronex.wx.update.UpdateManager
import kotlinx.coroutines.launch

/**
 * The launcher activity: top bar, alert strip, the selected tab's screen and the bottom bar, with
 * the alert, place and update dialogs over them. A "view" extra ("now", "radar") picks the tab.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the model to this activity, so it outlives configuration changes and the
     * same instance is handed to every composable below.
     */
    private val model: WxViewModel by viewModels()
    /**
     * Snapshot state, so writing it recomposes the when block and BottomBar; it is a plain field,
     * so after recreation it restarts at Now until selectTab reapplies the intent's extra.
     */
    private var tab by mutableStateOf(Tab.Now)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bars pad for the system insets themselves.
        enableEdgeToEdge()
        selectTab(intent)
        // A null bundle means first creation, so rotation does not repeat the update check, the
        // scheduling or the permission prompt.
        if (savedInstanceState == null) {
            val prefs = Prefs(this)
            // Launched in lifecycleScope, so the check is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch { UpdateManager.check(prefs) }
            if (prefs.alertsEnabled) AlertScheduler.ensureScheduled(this)
            // POST_NOTIFICATIONS is only a runtime permission from API 33, so older devices skip
            // the request.
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            Column(Modifier.fillMaxSize().background(Wx.ground)) {
                TopBar(model) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Config.DONATE_URL))) }
                AlertStrip(model.alerts) { model.showAlert(it) }
                // weight(1f) gives the screen area whatever height the two bars leave.
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        Tab.Now -> NowScreen(model)
                        Tab.Radar -> RadarScreen(model)
                        Tab.TenDay -> TenDayScreen(model)
                        Tab.More -> MoreScreen()
                    }
                }
                BottomBar(tab) { tab = it }
            }
            // Declared after the Column so the dialogs draw over it; closing the alert passes null
            // back to showAlert.
            model.alertDialog?.let { AlertDetail(it) { model.showAlert(null) } }
            if (model.showPlacePicker) PlacePicker(model)
            UpdateDialog()
        }
    }

    /**
     * When an intent reaches the already running instance, its "view" extra switches the tab in
     * place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        selectTab(intent)
    }

    private fun selectTab(intent: Intent?) {
        // With no intent or no "view" extra, the current tab is kept.
        val view = intent?.getStringExtra("view") ?: return
        // Enum names are matched ignoring case, so "radar" gives Tab.Radar and "tenday" gives
        // Tab.TenDay; an unknown value is ignored.
        Tab.entries.firstOrNull { it.name.equals(view, ignoreCase = true) }?.let { tab = it }
    }
}

/** Top bar: wordmark, like button and place button. */
@Composable
private fun TopBar(model: WxViewModel, onLike: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Wx.ground)
            .statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text("Skyline", fontSize = 16.sp, color = Wx.text, fontWeight = FontWeight.Bold)
            Text(".WX", fontSize = 16.sp, color = Wx.accent, fontWeight = FontWeight.Bold)
        }
        // The weighted spacer takes the free width, pushing the like and place buttons to the
        // right edge.
        Spacer(Modifier.weight(1f))
        // RoundedCornerShape(50) is a percentage, so the corners round to a full pill. Clipping
        // before clickable keeps the ripple inside that shape, and padding after clickable makes
        // the whole pill the touch target.
        Text(
            "❤",
            Modifier.clip(RoundedCornerShape(50)).background(Wx.ember.copy(alpha = 0.10f))
                .border(1.dp, Wx.ember.copy(alpha = 0.42f), RoundedCornerShape(50))
                .clickable(onClick = onLike).padding(horizontal = 11.dp, vertical = 8.dp),
            color = Wx.ember, fontSize = 15.sp,
        )
        Spacer(Modifier.width(8.dp))
        // Tapping the place name sets showPlacePicker, which the activity's content reads to show
        // PlacePicker.
        Text(
            model.place.name,
            Modifier.clip(RoundedCornerShape(3.dp)).background(Wx.line)
                .clickable { model.showPlacePicker = true }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            color = Wx.muted, fontSize = 12.5.sp,
        )
    }
}

/** Bottom tab bar. */
@Composable
private fun BottomBar(tab: Tab, onTabSelected: (Tab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Wx.panel).navigationBarsPadding()
            .padding(top = 1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-width column per Tab entry, in declaration order; only the entry equal to tab
        // is drawn in the accent colour.
        for (t in Tab.entries) {
            val selected = t == tab
            Column(
                Modifier.weight(1f).clickable { onTabSelected(t) }
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(t.glyph, fontSize = 18.sp,
                    color = if (selected) Wx.accent else Wx.dim)
                Text(t.label, fontSize = 9.5.sp,
                    color = if (selected) Wx.accent else Wx.dim)
            }
        }
    }
}

/** Full alert detail (headline / description / instruction). */
@Composable
private fun AlertDetail(alert: Alert, onClose: () -> Unit) {
    // Tapping outside and the Close button both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close", color = Wx.accent) } },
        title = { Text(alert.event) },
        text = {
            Column {
                alert.headline?.let { Text(it, color = Wx.text2, fontSize = 13.sp) }
                // The spacer sits inside let, so a gap appears only when the section below it is
                // present.
                alert.description?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Wx.muted, fontSize = 12.sp, lineHeight = 18.sp)
                }
                alert.instruction?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Wx.warn, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        },
        containerColor = Wx.panel,
    )
}
