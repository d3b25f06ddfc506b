/*
 * Tests the in-app update flow under Robolectric and Compose. Each test writes a release
 * description and an APK into the data folder that the stub server reads on every request, then
 * launches the app and drives the update dialog by its text. UpdateManager is a process-wide
 * singleton, so it is cleared both before and after each test. Outcomes are read from the
 * application shadow's started activities, from UpdateManager.state and from the skipped version
 * kept in Prefs.
 */
package com.garronex.wx

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garronex.wx.prefs.Prefs
import com.garronex.wx.stub.StubServer
import com.garronex.wx.update.UpdateManager
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 9: the update feed, the dialog, the verified download and the installer. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val data = TestApp.data()
    private val apk = File(data, "app/wx-1.4.0.apk")
    /**
     * The fixed seed makes the payload identical on every run, and 300 000 bytes is the size the
     * dialog is expected to show as "0.3 MB download".
     */
    private val bytes = Random(7).nextBytes(300_000)
    private lateinit var server: StubServer
    /**
     * This records every activity the app starts, which is how the installer intent is observed
     * without a real package installer.
     */
    private val started get() = shadowOf(TestApp.context as Application)

    /**
     * Every test starts from an idle manager, the original APK bytes and a non-mandatory offer of
     * version code 8; tests that need another offer overwrite it before launching.
     */
    @Before fun start() {
        UpdateManager.clear()
        apk.writeBytes(bytes)
        offer(mandatory = false)
        server = TestApp.server(data)
    }

    @After fun stop() {
        server.stop()
        // The manager outlives the test: leave it idle, and let Compose take the change in now,
        // while this test's main looper still runs, or the next test's Compose never settles.
        UpdateManager.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The "apk" field names the file next to release.json, which the stub server serves and hashes
     * when the feed is requested.
     */
    private fun offer(mandatory: Boolean, code: Int = 8) = File(data, "app/release.json").writeText(JSONObject()
        .put("versionCode", code).put("versionName", "1.4.0").put("notes", "Faster radar.")
        .put("mandatory", mandatory).put("apk", apk.name).toString())

    private fun installer(): Intent {
        // peek only looks, and the following call removes the intent, so a later peek in the same
        // test sees nothing unless another activity starts.
        compose.waitUntil(10_000) { started.peekNextStartedActivity() != null }
        return started.nextStartedActivity
    }

    @Test fun aVerifiedDownloadGoesToTheInstaller() {
        val progress = mutableListOf<Long>()
        // The observer runs on every snapshot write, not only on progress writes, so the same
        // percentage can be recorded more than once; integer division truncates, e.g. 150 000 of
        // 300 000 gives 50.
        val watch = Snapshot.registerGlobalWriteObserver {
            (UpdateManager.state as? UpdateManager.State.Downloading)?.let { progress += it.downloaded * 100 / it.total }
        }
        TestApp.launch().use {
            compose.waitForText("Update available")
            compose.onNodeWithText("Laurel.WX 1.4.0").assertExists()
            compose.onNodeWithText("Faster radar.").assertExists()
            compose.onNodeWithText("0.3 MB download").assertExists()
            compose.onNodeWithText("Download").performClick()
            val install = installer()
            // This is disposed before the assertions so that a failing assertion does not leave a
            // global observer behind for later tests.
            watch.dispose()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content", install.data!!.scheme)
            assertEquals("com.garronex.wx.fileprovider", install.data!!.authority)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Ending on 100 with more than one sample shows that progress was published during the
            // download, not only once at the end.
            assertEquals(100L, progress.last())
            assertTrue(progress.size > 1)
        }
    }

    /** Once the release is offered, changes its file so that the download no longer matches the feed. */
    private fun failTheChecksum() {
        // The dialog has already received the feed, with the hash of the original bytes, before
        // the file is replaced with different random bytes.
        compose.waitForText("Update available")
        apk.writeBytes(Random(8).nextBytes(300_000))
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("Update failed")
    }

    @Test fun aDownloadThatFailsItsChecksumIsDiscardedAndCanBeRetried() {
        TestApp.launch().use {
            failTheChecksum()
            // A download that fails verification must leave no file in the cache.
            assertFalse(File(TestApp.context.cacheDir, "skycast-1.4.0.apk").exists())
            assertNull(started.peekNextStartedActivity())
            // Restoring the original bytes makes the retried download match the hash the dialog
            // still holds.
            apk.writeBytes(bytes)
            compose.onNodeWithText("Retry").performClick()
            assertEquals("application/vnd.android.package-archive", installer().type)
        }
    }

    @Test fun closeClearsAFailure() {
        TestApp.launch().use {
            failTheChecksum()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Update failed").assertDoesNotExist()
            assertEquals(UpdateManager.State.Idle, UpdateManager.state)
        }
    }

    @Test fun laterSkipsThatVersion() {
        TestApp.launch().use {
            compose.waitForText("Update available")
            compose.onNodeWithText("Later").performClick()
            compose.onNodeWithText("Update available").assertDoesNotExist()
        }
        // The skip is read after the activity has closed, so it must have been persisted and not
        // only held in memory.
        val prefs = Prefs(TestApp.context)
        assertEquals(8, prefs.skippedVersion)
        // A fresh check of the same version code 8 must now offer nothing.
        runBlocking { UpdateManager.check(prefs) }
        assertEquals(UpdateManager.State.Idle, UpdateManager.state)
    }

    @Test fun aMandatoryReleaseReopensASkippedOneAndStays() {
        // The version is skipped before the app starts, so the dialog appears only because the
        // release is mandatory.
        Prefs(TestApp.context).skippedVersion = 8
        offer(mandatory = true)
        TestApp.launch().use {
            compose.waitForText("Update required")
            compose.onNodeWithText("Later").assertDoesNotExist()
            // Back, like a tap outside, asks the dialog to dismiss itself.
            ShadowDialog.getLatestDialog().onBackPressed()
            compose.onNodeWithText("Update required").assertExists()
        }
    }

    @Test fun aReleaseNotNewerShowsNothing() {
        // A version code equal to the app's own is not newer, so the check is made directly
        // without any UI.
        offer(mandatory = true, code = BuildConfig.VERSION_CODE)
        runBlocking { UpdateManager.check(Prefs(TestApp.context)) }
        assertEquals(UpdateManager.State.Idle, UpdateManager.state)
    }
}
