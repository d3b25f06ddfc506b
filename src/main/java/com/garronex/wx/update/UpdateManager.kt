package com.garronex.wx.update

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.garronex.wx.BuildConfig
import com.garronex.wx.Config
import com.garronex.wx.net.Http
import com.garronex.wx.prefs.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * App self-update.
 *
 *  - Every download is checked against the SHA-256 the server published beside it, and an
 *    update that fails the check is deleted and never offered to the installer.
 *  - "Skip this version" is honoured, and a *mandatory* release reopens a skipped version.
 *  - Nothing here installs silently. The APK is handed to the system installer, where the user
 *    confirms.
 */
object UpdateManager {

    /** One published release, as read from `latest.json`. */
    data class Release(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val notes: String,
        val mandatory: Boolean,
    )

    sealed interface State {
        /** Nothing known about whether a newer release exists, or we are up to date. */
        data object Idle : State

        /** A release newer than the one running is available. */
        data class Available(val release: Release) : State

        /** Fetching the APK. [total] falls back to the published size when the server did not say; [downloaded] is exact. */
        data class Downloading(val release: Release, val downloaded: Long, val total: Long) : State

        /** Hashing the file we pulled down before letting anything near the installer. */
        data class Verifying(val release: Release) : State

        /** Verified and handed to the system installer. */
        data object Ready : State

        /** The download failed or did not verify. The message is shown as-is. */
        data class Failed(val release: Release, val message: String) : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set

    /**
     * Asks the release feed whether something newer exists. A missing feed document, an old or
     * skipped version, or a release without a URL leaves the state untouched.
     */
    suspend fun check(prefs: Prefs) {
        // Only an idle manager checks, so a check never replaces an offer, a download in progress
        // or a failure until dismiss or clear.
        if (state !is State.Idle) return
        val j = Http.getJson(Config.UPDATE_URL) ?: return

        val code = j.optInt("versionCode", 0)
        if (code <= BuildConfig.VERSION_CODE) return

        val mandatory = j.optBoolean("mandatory", false)
        // A mandatory release overrides a skip. An optional one does not.
        if (!mandatory && prefs.skippedVersion >= code) return

        val url = j.optString("url", "")
        if (url.isEmpty()) return

        state = State.Available(
            Release(
                versionCode = code,
                versionName = j.optString("versionName", code.toString()),
                url = url,
                sha256 = j.optString("sha256", ""),
                sizeBytes = j.optLong("size_bytes", 0L),
                notes = j.optString("notes", ""),
                mandatory = mandatory,
            ),
        )
    }

    /** Fetches, verifies and hands the APK to the installer. Failures delete the file and are reported in [state]. */
    suspend fun download(ctx: Context, release: Release) {
        // The version name comes from the server; keep it from steering the path out of the cache dir.
        val safeName = release.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The same version name always maps to the same file, so a retry overwrites the earlier
        // download.
        val dest = File(ctx.cacheDir, "skycast-$safeName.apk")

        try {
            withContext(Dispatchers.IO) {
                val conn = (URL(release.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    setRequestProperty("User-Agent", "SkyCast-Android")
                }
                try {
                    if (conn.responseCode !in 200..299) {
                        // error() throws IllegalStateException, which the outer catch turns into
                        // Failed with this message.
                        error("server returned ${conn.responseCode}")
                    }
                    // The content length is -1 when the server sends none. The published size is
                    // used then, and with neither, total is 0.
                    val total = conn.contentLengthLong.takeIf { it > 0 } ?: release.sizeBytes
                    var copied = 0L

                    conn.inputStream.use { input ->
                        dest.outputStream().use { out ->
                            val buf = ByteArray(65_536)
                            while (true) {
                                // Honour cancellation between chunks; a cancelled download must not
                                // leave a half-downloaded APK sitting in the cache.
                                coroutineContext.ensureActive()
                                val n = input.read(buf)
                                if (n <= 0) break
                                out.write(buf, 0, n)
                                copied += n
                                // A new state object is published per chunk of up to 64 KiB, so a
                                // 10 MiB APK produces at least 160 updates.
                                state = State.Downloading(release, copied, total)
                            }
                        }
                    }
                } finally {
                    // Runs on success, HTTP error and cancellation alike.
                    conn.disconnect()
                }
            }

            state = State.Verifying(release)
            val got = withContext(Dispatchers.Default) { sha256(dest) }

            // An empty published checksum counts as a mismatch, so a release without one never
            // reaches the installer. Case is ignored because the digest below is lowercase hex and
            // the feed may publish uppercase.
            if (release.sha256.isEmpty() || !got.equals(release.sha256, ignoreCase = true)) {
                // Never offer a file we cannot vouch for to the installer, and never keep one around.
                dest.delete()
                state = State.Failed(
                    release,
                    "The download could not be verified against its published checksum and was discarded. " +
                        "Nothing was installed.",
                )
                return
            }

            state = State.Ready
            // Ready is set before the installer launches; if startActivity throws, the catch below
            // deletes the file and replaces Ready with Failed.
            install(ctx, dest)
        } catch (e: CancellationException) {
            // Cancellation is not a failure to report -- but the partial file still has to go.
            dest.delete()
            state = State.Idle
            // Rethrown so the caller's coroutine still sees the cancellation.
            throw e
        } catch (e: Exception) {
            dest.delete()
            state = State.Failed(release, e.message ?: "The download failed.")
        }
    }

    /** Records that the user declined the available release and returns to idle. */
    fun dismiss(prefs: Prefs) {
        val s = state
        // Only a dismissed offer is recorded as skipped; dismissing any other state just resets to
        // idle.
        if (s is State.Available) prefs.skippedVersion = s.release.versionCode
        state = State.Idle
    }

    /** Resets to idle so the next `check` asks again. */
    fun clear() { state = State.Idle }

    // ── internals ───────────────────────────────────────────────────────────────

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters;
        // "%02x" keeps the leading zero, so 0x0a gives "0a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(ctx: Context, apk: File) {
        // The installer gets a content:// URI from the FileProvider, not a file path.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}
