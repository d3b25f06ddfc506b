// Launcher for trying the app here: starts the stand-in server on a data folder, starts the app
// under Robolectric as Android would and writes a picture of each tab. Not a test: the README's
// run command names it.
package com.garronex.wx.stub

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garronex.wx.MainActivity
import com.garronex.wx.Tab
import com.garronex.wx.update.UpdateManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.ImageSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val server = StubServer(File(System.getProperty("wx.data"))).start()
        // As the merged manifest would: androidx.startup brings up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.garronex.wx.androidx-startup")
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The user allows notifications when asked, so the app's start leaves no request open.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val out = File("target/screens").apply { mkdirs() }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { sc ->
            for (tab in Tab.entries) {
                compose.onAllNodesWithText(tab.label).onFirst().performClick()
                // Lets the screen's fetches land before the picture is taken.
                val until = System.currentTimeMillis() + 3_000
                while (System.currentTimeMillis() < until) compose.waitForIdle()
                sc.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    val png = File(out, "${tab.name.lowercase()}.png")
                    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screen: ${png.absolutePath}")
                    if (tab == Tab.Radar) radarSource(v)?.bitmap?.let { overlay ->
                        val file = File(out, "radar-overlay.png")
                        file.outputStream().use { overlay.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("screen: ${file.absolutePath}")
                    }
                }
            }
            // An offered update is taken through to the system installer.
            if (compose.onAllNodesWithText("Download").fetchSemanticsNodes().isNotEmpty()) {
                println("update offered: ${UpdateManager.state}")
                compose.onAllNodesWithText("Download").onFirst().performClick()
                val started = shadowOf(app)
                compose.waitUntil(10_000) {
                    UpdateManager.state is UpdateManager.State.Failed || started.peekNextStartedActivity() != null
                }
                println("update: ${UpdateManager.state}, installer: ${started.nextStartedActivity}")
            }
        }
        server.stop()
    }
}

/** The map stand-in's view in [v]'s tree, if the radar tab shows one. */
fun mapView(v: View): MapView? = v as? MapView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

/** The map stand-in's radar image source (its corners and bitmap), if one was drawn. */
fun radarSource(v: View): ImageSource? {
    var src: ImageSource? = null
    mapView(v)?.getMapAsync { map -> src = map.style?.getSourceAs<ImageSource>("radar-src") }
    shadowOf(Looper.getMainLooper()).idle()
    return src
}
