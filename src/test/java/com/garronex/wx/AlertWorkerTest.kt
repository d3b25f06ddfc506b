package com.garronex.wx

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garronex.wx.alerts.AlertScheduler
import com.garronex.wx.prefs.Prefs
import com.garronex.wx.stub.StubServer
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 7: the background poll, run by WorkManager as AlertScheduler schedules it. */
@RunWith(AndroidJUnit4::class)
class AlertWorkerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var data: File
    private lateinit var server: StubServer
    private val manager get() = TestApp.context.getSystemService(NotificationManager::class.java)
    private val posted get() = shadowOf(manager).allNotifications

    @Before fun start() {
        data = TestApp.data()
        server = TestApp.server(data)
        AlertScheduler.ensureScheduled(TestApp.context)
    }

    @After fun stop() = server.stop()

    private fun poll() = TestApp.runWork("laurel-wx-alerts")
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    @Test fun officialAlertsPostOncePerIdOnTheirSeverityChannel() {
        poll()
        val severe = posted.single { it.channelId == "severe" }
        assertEquals("Flash Flood Warning", severe.title)
        assertEquals("Flash Flood Warning for the French Broad above Rosman until 9 PM", severe.text)
        assertEquals("Wind Advisory", posted.single { it.channelId == "alerts" }.title)

        manager.cancelAll()
        poll()
        assertEquals(0, posted.size)
        // An id no longer listed is forgotten.
        TestApp.edit(data) { it.put("alerts", JSONArray().put(it.getJSONArray("alerts").get(1))) }
        poll()
        assertEquals(setOf("urn:alert:wind-2"), Prefs(TestApp.context).notifiedAlertIds)
    }

    @Test fun weatherArrivingPostsOncePerEvent() {
        TestApp.nowcastIn(data, 40)
        poll()
        val rain = posted.single { it.channelId == "rain" }
        assertEquals("Rain in about 40 min", rain.title)
        manager.cancelAll()
        poll()
        assertEquals(0, posted.size)
        TestApp.nowcastIn(data, 4)
        poll()
        assertEquals("Rain shortly", posted.single { it.channelId == "rain" }.title)
    }

    @Test fun settingsTurnThePollOff() {
        TestApp.nowcastIn(data, 40)
        Prefs(TestApp.context).rainAlertsEnabled = false
        poll()
        assertEquals(setOf("severe", "alerts"), posted.map { it.channelId }.toSet())
        manager.cancelAll()
        Prefs(TestApp.context).apply { alertsEnabled = false; rainAlertsEnabled = true; notifiedAlertIds = emptySet() }
        poll()
        assertEquals(0, posted.size)
    }

    @Test fun tappingANotificationOpensItsTab() {
        TestApp.nowcastIn(data, 40)
        poll()
        for ((channel, text) in listOf("rain" to "LIVE · 3 FRAMES", "severe" to "Soggy evening")) {
            val open = shadowOf(posted.single { it.channelId == channel }.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            ActivityScenario.launch<MainActivity>(open).use { compose.waitForText(text) }
        }
    }

    @Test fun appStartRegistersTheChannels() {
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("severe").importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("alerts").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("rain").importance)
    }
}
