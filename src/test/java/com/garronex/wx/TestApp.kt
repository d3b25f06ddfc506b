package com.garronex.wx

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garronex.wx.stub.StubServer
import java.io.File
import java.nio.file.Files
import java.time.OffsetDateTime
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Starts the app as the system would, against the stand-in server on a copy of the sample data. */
object TestApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A fresh copy of stubs/data that a test may change. */
    fun data(): File = Files.createTempDirectory("wx-data").toFile().also {
        File(System.getProperty("wx.data")).copyRecursively(it)
    }

    fun server(data: File = data()): StubServer {
        // Each test has a new Application, but the view-model factory and FileProvider keep the
        // first one's in statics, as one process would: let them take this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The user has allowed notifications, so the app's start asks for nothing.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return StubServer(data).start()
    }

    /** Changes a place's data file in [data]. */
    fun edit(data: File, place: String = "brevard", change: (JSONObject) -> Unit) {
        val file = File(data, "weather/$place.json")
        file.writeText(JSONObject(file.readText()).also(change).toString())
    }

    /** Moves the place's first nowcast event to start [minutes] from now. */
    fun nowcastIn(data: File, minutes: Int) = edit(data) {
        it.getJSONArray("nowcast").getJSONObject(0)
            .put("starts", OffsetDateTime.now().plusMinutes(minutes.toLong()).plusSeconds(30).toString())
    }

    /** Lets WorkManager's test driver run the unique work [name] once; returns it when done. */
    fun runWork(name: String): WorkInfo {
        val wm = WorkManager.getInstance(context)
        val id = wm.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(id)
        if (wm.getWorkInfoById(id).get()!!.periodicityInfo != null) driver.setPeriodDelayMet(id)
        // The run is marked RUNNING at once; the worker starts from the main looper.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = wm.getWorkInfoById(id).get()!!
            if (info.state != WorkInfo.State.RUNNING) return info
            check(System.currentTimeMillis() < until) { "$name still running" }
            Thread.sleep(20)
        }
    }

    fun launch(view: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).apply {
            view?.let { putExtra("view", it) }
        })
}

/** Waits until some node shows [text] (substring), failing after ten seconds. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
