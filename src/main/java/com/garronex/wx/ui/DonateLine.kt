/*
 * Shows a centred single line of small text asking for donations, with the word Donate drawn bold,
 * underlined and in an accent colour. Tapping anywhere on the full-width line asks the system to
 * open the configured donate address.
 */
package com.garronex.wx.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garronex.wx.Config

// ---------- donate nudge ----------------------------------------------------
// A one-line, gentle ask. Opens the donate page in the browser on tap.

@Composable
fun DonateLine() {
    // Read here during composition because the click lambda runs later, outside composable scope,
    // where LocalContext cannot be read.
    val ctx = LocalContext.current
    Text(buildAnnotatedString {
        append("\u2764 ")
        // Only this span is styled; the text around it keeps the base colour passed below.
        withStyle(SpanStyle(color = Wx.ember, fontWeight = FontWeight.Bold,
            textDecoration = TextDecoration.Underline)) { append("Donate") }
        append(" if you found this useful.")
    },
        color = Wx.text2, fontSize = 13.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
            .clickable { ctx.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(Config.DONATE_URL))) }
            .padding(vertical = 14.dp))
}
