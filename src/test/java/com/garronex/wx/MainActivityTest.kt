package com.garronex.wx

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garronex.wx.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 4 and 10 from the app's start, against the stand-in on the sample data. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = TestApp.server() }
    @After fun stop() = server.stop()

    @Test fun nowTabShowsTheSampleConditions() {
        TestApp.launch().use {
            // The narrative comes on its own; the streams come last of the rest.
            compose.waitForText("Soggy evening")
            compose.waitForText("French broad river at rosman")
            compose.onNodeWithText("52").assertExists()
            compose.onNodeWithText("54°").assertExists()
            compose.onNodeWithText("36°").assertExists()
            compose.onNodeWithText("French broad river at rosman").performScrollTo().assertExists()
        }
    }

    @Test fun tenDayCardsShowEachDaysSentenceAndStats() {
        TestApp.launch().use {
            compose.onNodeWithText("10-Day").performClick()
            compose.waitForText("Today tops out near 54° and falls to about 36°. Dry.")
            compose.onNodeWithText("Dec 18", substring = true).performClick()
            compose.onNodeWithText("Tomorrow tops out near 57° and falls to about 39°. " +
                "Rain is likely \u2014 70% chance, on the order of .60\". Gusts to 34 mph.").assertExists()
            compose.onNodeWithText(".60\"").assertExists()
            // Further days: a chance of rain, snow with frost, a passing shower, and the far range.
            for ((date, sentence) in listOf(
                "Dec 19" to "A 40% chance of rain, but only about .12\" if it comes.",
                "Dec 20" to "Around 1.2\" of snow is indicated, with a 55% chance of something falling. " +
                    "Cold enough overnight for frost",
                "Dec 21" to "Mostly dry, with a 20% chance of a passing shower.",
                "Dec 22" to "Dry. At this range treat it as a trend, not a plan.",
            )) {
                compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(date, substring = true))
                compose.onNodeWithText(date, substring = true).performClick()
                compose.onNodeWithText(sentence, substring = true).assertExists()
            }
        }
    }

    @Test fun alertStripOpensTheAlertDetail() {
        TestApp.launch().use {
            compose.waitForText("Flash Flood Warning for the French Broad")
            compose.onNodeWithText("Flash Flood Warning for the French Broad", substring = true).performClick()
            compose.onNodeWithText("Creeks will rise quickly", substring = true).assertExists()
            compose.onNodeWithText("Move to higher ground now", substring = true).assertExists()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Move to higher ground now", substring = true).assertDoesNotExist()
        }
    }

    @Test fun heartAndDonateLineOpenTheDonatePage() {
        val app = shadowOf(TestApp.context as Application)
        TestApp.launch().use {
            compose.waitForText("Soggy evening")
            compose.onNodeWithText("❤").performClick()
            compose.onNodeWithText("Donate", substring = true).performScrollTo().performClick()
            repeat(2) {
                val started = app.nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(Config.DONATE_URL, started.dataString)
            }
        }
    }

    @Test fun viewExtraOpensItsTab() {
        val open = { view: String -> Intent(TestApp.context, MainActivity::class.java).putExtra("view", view) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, open("radar")).setup()
        compose.waitForText("LIVE · 3 FRAMES")
        activity.newIntent(open("now"))
        compose.waitForText("Soggy evening")
        activity.pause().stop().destroy()
    }
}
