package com.garronex.wx

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garronex.wx.stub.StubServer
import java.io.File
import java.nio.file.Files

/** Starts the app as the system would, against the stand-in server on a copy of the sample data. */
object TestApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A fresh copy of stubs/data that a test may change. */
    fun data(): File = Files.createTempDirectory("wx-data").toFile().also {
        File(System.getProperty("wx.data")).copyRecursively(it)
    }

    fun server(data: File = data()): StubServer {
        // Each test has a new Application, but the view-model factory keeps the first one it saw
        // in a static, as one process would: let it take this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return StubServer(data).start()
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
