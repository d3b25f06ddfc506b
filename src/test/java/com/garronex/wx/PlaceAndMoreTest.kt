package com.garronex.wx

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
import com.garronex.wx.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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
