package com.garronex.wx.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garronex.wx.BuildConfig
import com.garronex.wx.alerts.AlertScheduler
import com.garronex.wx.prefs.Prefs

/** "More" tab: the alert settings that Prefs holds, and the app's version. */
@Composable
fun MoreScreen() {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    var alerts by remember { mutableStateOf(prefs.alertsEnabled) }
    var rain by remember { mutableStateOf(prefs.rainAlertsEnabled) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(8.dp))
        Card {
            CardTitle("ALERTS")
            Setting("Weather alerts", alerts) {
                alerts = it; prefs.alertsEnabled = it
                // The background poll runs only while alerts are on.
                if (it) AlertScheduler.ensureScheduled(ctx) else AlertScheduler.cancel(ctx)
            }
            Setting("Weather arriving", rain) { rain = it; prefs.rainAlertsEnabled = it }
        }
        Spacer(Modifier.height(14.dp))
        Card {
            CardTitle("VERSION", BuildConfig.VERSION_NAME)
        }
    }
}

@Composable
private fun Setting(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Wx.text2, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = on, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Wx.accentInk, checkedTrackColor = Wx.accent,
                uncheckedThumbColor = Wx.muted, uncheckedTrackColor = Wx.line2),
        )
    }
}
