package com.garronex.wx

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garronex.wx.radar.RadarRaster
import com.garronex.wx.radar.RadarRepo
import com.garronex.wx.radar.Ramps
import com.garronex.wx.radar.Sweep
import com.garronex.wx.stub.StubServer
import com.garronex.wx.stub.mapView
import com.garronex.wx.stub.radarSource
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.android.style.sources.ImageSource
import org.robolectric.annotation.Config

/** Job 3: the radar loop from the stand-in relay, drawn into the map's image source. */
// A phone-sized screen: on the default small one the control panel covers the site toggle.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp")
class RadarTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: StubServer? = null

    @After fun stop() { server?.stop() }

    private fun ActivityScenario<MainActivity>.source(): ImageSource? {
        var src: ImageSource? = null
        onActivity { src = radarSource(it.window.decorView) }
        return src
    }

    /** The overlay's colour [km] from the site on bearing [deg] (the raster spans ±175 km in 1536 px). */
    private fun ActivityScenario<MainActivity>.pixel(deg: Double, km: Double): Int? {
        val m = 350_000.0 / 1536
        val r = Math.toRadians(deg)
        return source()?.bitmap?.getPixel(((km * 1000 * sin(r) + 175_000) / m).toInt(), ((175_000 - km * 1000 * cos(r)) / m).toInt())
    }

    @Test fun sweepsAreDrawnWithTheProductsRamp() {
        server = TestApp.server()
        TestApp.launch(view = "radar").use { sc ->
            compose.waitForText("LIVE · 3 FRAMES")
            // The sample KGSP echo covers 70-110° at 37-75 km with 40 dBZ (byte 144), in every frame.
            compose.waitUntil(10_000) { sc.pixel(81.0, 45.6) == Ramps.forProduct("REF")[144] }
            assertEquals(0, sc.pixel(270.0, 45.6))
            compose.onNodeWithText("VEL").performClick()
            compose.waitUntil(10_000) { sc.pixel(81.0, 45.6) == Ramps.forProduct("VEL")[60] }
            compose.onNodeWithText("REF").performClick()
            compose.onNodeWithText("KGSP").performClick()
            compose.waitForText("LIVE · 2 FRAMES")
            // KMRX's echo: 184-230° at 25-62 km, 30 dBZ (byte 124).
            compose.waitUntil(10_000) { sc.pixel(185.0, 31.9) == Ramps.forProduct("REF")[124] }
            // ... on the new site's corners.
            val (lat, lon) = RadarRepo.SITES.getValue("KMRX")
            val q = RadarRaster().quad(lat, lon)
            val corners = LatLngQuad(LatLng(q[0], q[1]), LatLng(q[2], q[3]), LatLng(q[4], q[5]), LatLng(q[6], q[7]))
            compose.waitUntil(10_000) { sc.source()?.quad == corners }
        }
    }

    @Test fun theMapStopsInTheBackgroundAndResumesAfter() {
        server = TestApp.server()
        TestApp.launch(view = "radar").use { sc ->
            compose.waitForText("LIVE · 3 FRAMES")
            val lifecycle = {
                var step: String? = null
                sc.onActivity { step = mapView(it.window.decorView)?.lifecycle }
                step
            }
            assertEquals("Resume", lifecycle())
            sc.moveToState(Lifecycle.State.CREATED)
            assertEquals("Stop", lifecycle())
            sc.moveToState(Lifecycle.State.RESUMED)
            assertEquals("Resume", lifecycle())
        }
    }

    @Test fun aSiteWithoutManifestIsUnavailable() {
        server = TestApp.server(TestApp.data().also { File(it, "radar/KGSP").deleteRecursively() })
        TestApp.launch(view = "radar").use { compose.waitForText("RADAR UNAVAILABLE") }
    }

    @Test fun aBlobShorterThanTheHeaderIsRejected() {
        assertThrows(IllegalArgumentException::class.java) { Sweep.parse(ByteArray(0)) }
    }

    @Test fun rasterMapsPixelsToAzimuthAndGate() {
        // Four rays (0, 90, 180, 270°) of ten 10 km gates; byte = ray * 10 + gate + 1.
        val sweep = Sweep("KXXX", "REF", 0.5f, 0.0, 4, 10, 0f, 10_000f, floatArrayOf(0f, 90f, 180f, 270f),
            ByteArray(40) { (it + 1).toByte() })
        val palette = IntArray(256) { -0x1000000 or it }
        val raster = RadarRaster(radiusM = 100_000.0, size = 200)   // 1 km a pixel
        val bmp = raster.render(sweep, 35.0, palette, 1)
        assertEquals(5, bmp.getPixel(100, 54) and 0xFF)      // 45.5 km north: ray 0, gate 4
        assertEquals(15, bmp.getPixel(145, 100) and 0xFF)    // 45.5 km east: ray 1, gate 4
        assertEquals(0, bmp.getPixel(0, 0))                  // 141 km out: past the last gate
        val dLat = 100_000.0 / 111_320.0
        val dLon = 100_000.0 / (111_320.0 * cos(Math.toRadians(35.0)))
        assertArrayEquals(doubleArrayOf(35 + dLat, -82 - dLon, 35 + dLat, -82 + dLon, 35 - dLat, -82 + dLon,
            35 - dLat, -82 - dLon), raster.quad(35.0, -82.0), 1e-9)
    }
}
