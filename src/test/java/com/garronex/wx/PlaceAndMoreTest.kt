package com.garronex.wx

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garronex.wx.prefs.Prefs
import com.garronex.wx.stub.Routing
import com.garronex.wx.stub.StubServer
import com.garronex.wx.ui.PLACES
import com.garronex.wx.ui.WxViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 5 and 6: the place picker and the More tab. */
@RunWith(AndroidJUnit4::class)
class PlaceAndMoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = TestApp.server() }
    @After fun stop() = server.stop()

    private fun states(work: String) =
        WorkManager.getInstance(TestApp.context).getWorkInfosForUniqueWork(work).get().map { it.state }

    @Test fun choosingAPlaceSavesItAndReloadsEverything() {
        TestApp.launch().use {
            compose.waitForText("Soggy evening")
            compose.onAllNodesWithText("Brevard").onFirst().performClick()
            compose.onNodeWithText("Choose a place").assertExists()
            compose.onNodeWithText("Asheville").performClick()
            compose.waitForText("Gray and mild in the valley")
            compose.onNodeWithText("Choose a place").assertDoesNotExist()
            // Asheville has no alerts.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("Flash Flood Warning", substring = true).fetchSemanticsNodes().isEmpty()
            }
            val prefs = Prefs(TestApp.context)
            assertEquals("Asheville", prefs.placeName)
            assertEquals(35.5951, prefs.lat, 1e-4)
            assertEquals(listOf(WorkInfo.State.ENQUEUED), states("laurel-wx-widgets"))
        }
    }

    @Test fun theOldPlacesLateAnswersDoNotReplaceTheNewPlace() {
        // The start's five requests for Brevard wait at the test's socket while Asheville is chosen.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { hold ->
            hold.soTimeout = 10_000
            Routing.install("127.0.0.1:${hold.localPort}")
            val vm = WxViewModel(TestApp.context as Application)
            val held = List(5) { hold.accept().apply { soTimeout = 10_000 } }
            Routing.install(server.address)
            vm.choosePlace(PLACES[1])
            val until = System.currentTimeMillis() + 10_000
            while (vm.loading || vm.narrativeLoading) {
                check(System.currentTimeMillis() < until) { "Asheville still loading" }
                Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
            }
            // Now Brevard's answers come, from the server, and the app reads them and hangs up.
            for (s in held) s.use {
                val path = it.getInputStream().bufferedReader().readLine().split(" ")[1]
                val body = URL("http://${server.address}$path").readBytes()
                it.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\n" +
                    "Connection: close\r\n\r\n").toByteArray() + body)
                it.getInputStream().read()
            }
            repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals("Overcast", vm.current?.conditions)
            assertEquals("Gray and mild in the valley", vm.narrative?.headline)
            assertEquals(0, vm.alerts.size)
        }
    }

    @Test fun moreTabSwitchesTheAlertPollAndWeatherArriving() {
        TestApp.launch().use {
            assertEquals(listOf(WorkInfo.State.ENQUEUED), states("laurel-wx-alerts"))
            compose.onNodeWithText("More").performClick()
            compose.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()
            val switches = compose.onAllNodes(isToggleable())
            switches[0].performClick()
            assertFalse(Prefs(TestApp.context).alertsEnabled)
            assertEquals(listOf(WorkInfo.State.CANCELLED), states("laurel-wx-alerts"))
            switches[0].performClick()
            assertTrue(Prefs(TestApp.context).alertsEnabled)
            assertEquals(listOf(WorkInfo.State.ENQUEUED), states("laurel-wx-alerts"))
            switches[1].performClick()
            assertFalse(Prefs(TestApp.context).rainAlertsEnabled)
        }
    }
}
