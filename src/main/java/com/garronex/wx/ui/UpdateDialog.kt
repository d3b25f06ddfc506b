/*
 * Renders a modal dialog driven by UpdateManager.state, drawing nothing unless that state carries
 * a release: Available, Downloading, Verifying or Failed. The current state picks the title, the
 * body and which buttons exist. Buttons call back into UpdateManager to start or retry a download
 * on a remembered coroutine scope, to clear a failure, or to dismiss the prompt with Prefs. While
 * a download or verification is running, neither a button nor an outside tap can close the dialog,
 * and a mandatory release never offers "Later".
 */
package com.garronex.wx.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garronex.wx.prefs.Prefs
import com.garronex.wx.update.UpdateManager
import kotlinx.coroutines.launch

/**
 * Surfaces the update workflow: the dismissible "update available" prompt,
 * byte-progress while downloading, verification in progress, and a plain-language
 * failure with a retry.
 */
@Composable
fun UpdateDialog() {
    val ctx = LocalContext.current
    // remember keeps one Prefs across recompositions rather than building a new one each time; it
    // is only handed to UpdateManager.dismiss.
    val prefs = remember { Prefs(ctx) }
    // Downloads are launched on this scope, so Compose cancels them if the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val state = UpdateManager.state

    // The candidate this dialog is about — present from Available onward.
    val release = when (state) {
        is UpdateManager.State.Available -> state.release
        is UpdateManager.State.Downloading -> state.release
        is UpdateManager.State.Verifying -> state.release
        is UpdateManager.State.Failed -> state.release
        else -> return
    }

    // busy blocks outside-tap dismissal and hides the dismiss button. confirmButton has no branch
    // for these two states, so the dialog shows no buttons at all while busy.
    val busy = state is UpdateManager.State.Downloading || state is UpdateManager.State.Verifying

    AlertDialog(
        onDismissRequest = {
            // A mandatory update, and anything in flight, cannot be cleared by
            // tapping outside. Otherwise this is just another way to dismiss the prompt.
            if (!busy && !release.mandatory) UpdateManager.dismiss(prefs)
        },
        title = {
            Text(
                when {
                    // The state checks come before release.mandatory, so a mandatory release still
                    // gets the progress and failure titles. Only an Available state reaches the
                    // last two branches.
                    state is UpdateManager.State.Failed -> "Update failed"
                    state is UpdateManager.State.Verifying -> "Verifying…"
                    state is UpdateManager.State.Downloading -> "Downloading…"
                    release.mandatory -> "Update required"
                    else -> "Update available"
                },
                color = Wx.text,
            )
        },
        text = {
            Column {
                Text(
                    "Laurel.WX ${release.versionName}",
                    color = Wx.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // The final else branch can only be Available, because every other state returned
                // before the dialog was built.
                when (state) {
                    is UpdateManager.State.Downloading -> {
                        Spacer(Modifier.height(14.dp))
                        val total = state.total
                        // A total of zero or less is treated as an unknown size. The bar becomes
                        // indeterminate and only the downloaded count is shown.
                        if (total > 0) {
                            // The ratio is clamped to 0..1 for the bar. For example, 3_145_728 of
                            // 10_485_760 bytes gives 0.3.
                            LinearProgressIndicator(
                                progress = { (state.downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                                color = Wx.accent,
                                trackColor = Wx.line2,
                            )
                            Spacer(Modifier.height(7.dp))
                            // The percentage uses Long integer division, so it truncates. For
                            // example, 3_145_728 * 100 / 10_485_760 gives 30, shown as "3.0 MB of
                            // 10.0 MB · 30%".
                            Text(
                                "${state.downloaded.mb()} of ${total.mb()}  ·  ${(state.downloaded * 100 / total)}%",
                                color = Wx.muted,
                                fontSize = 11.5.sp,
                                fontFamily = mono,
                            )
                        } else {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = Wx.accent,
                                trackColor = Wx.line2,
                            )
                            Spacer(Modifier.height(7.dp))
                            Text(
                                "${state.downloaded.mb()} downloaded",
                                color = Wx.muted,
                                fontSize = 11.5.sp,
                                fontFamily = mono,
                            )
                        }
                    }
                    is UpdateManager.State.Verifying -> {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = Wx.accent,
                            trackColor = Wx.line2,
                        )
                        Spacer(Modifier.height(7.dp))
                        Text(
                            "Checking the download against its published checksum.",
                            color = Wx.muted,
                            fontSize = 11.5.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    is UpdateManager.State.Failed -> {
                        Spacer(Modifier.height(10.dp))
                        // The failure text is shown exactly as the state supplies it, with no
                        // added wording.
                        Text(state.message, color = Wx.alert, fontSize = 12.5.sp, lineHeight = 19.sp)
                    }
                    else -> {
                        // Notes and size are both optional: each is skipped when empty or not
                        // positive, along with its spacer.
                        if (release.notes.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Text(release.notes, color = Wx.text2, fontSize = 12.5.sp, lineHeight = 19.sp)
                        }
                        if (release.sizeBytes > 0) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "${release.sizeBytes.mb()} download",
                                color = Wx.dim,
                                fontSize = 11.sp,
                                fontFamily = mono,
                            )
                        }
                        // The warning appears only on the Available prompt of a mandatory release;
                        // later states replace the whole body.
                        if (release.mandatory) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "This update fixes something that affects the accuracy of what the app is showing you.",
                                color = Wx.warn,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (state) {
                is UpdateManager.State.Available -> TextButton(
                    onClick = { scope.launch { UpdateManager.download(ctx, release) } },
                ) { Text("Download", color = Wx.accent) }

                is UpdateManager.State.Failed -> TextButton(
                    onClick = { scope.launch { UpdateManager.download(ctx, release) } },
                ) { Text("Retry", color = Wx.accent) }

                else -> {}
            }
        },
        dismissButton = {
            when {
                // When busy, the empty branch leaves no dismiss button. For a mandatory Available
                // release no branch matches, so Download is the only button.
                busy -> {}
                // Close calls clear() rather than dismiss(prefs), so Prefs takes no part in
                // closing a failure. Retry, in confirmButton, reuses the same release.
                state is UpdateManager.State.Failed -> TextButton(onClick = { UpdateManager.clear() }) {
                    Text("Close", color = Wx.muted)
                }
                !release.mandatory -> TextButton(onClick = { UpdateManager.dismiss(prefs) }) {
                    Text("Later", color = Wx.muted)
                }
            }
        },
        containerColor = Wx.panel,
    )
}

/**
 * Divides the byte count by 1_048_576 and keeps one decimal, so 5_242_880 becomes "5.0 MB". format
 * without a Locale follows the device default, so the decimal separator may be a comma.
 */
private fun Long.mb(): String = "%.1f MB".format(this / 1_048_576.0)
