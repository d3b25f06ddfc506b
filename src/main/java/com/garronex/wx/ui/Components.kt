/*
 * Stateless Compose pieces for a weather screen, driven entirely by their parameters. A rounded,
 * bordered container frames content, and the narrative card builds on it. Inside, the card shows a
 * loading line, an unavailable message or the narrative's optional text blocks, and each block
 * goes through a helper that skips blank text. A separate strip shows up to three alerts tinted by
 * severity and hands the tapped alert back through a callback. A date helper turns ISO strings
 * into short English weekday labels for the week rows.
 */
package com.garronex.wx.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garronex.wx.data.Alert
import com.garronex.wx.data.Narrative

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Modifier order matters here: clip comes before background so the fill follows the rounded
 * corners, and padding comes last so it acts as inner spacing inside the border rather than
 * outside it.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(5.dp))
        .background(Wx.panel)
        .border(1.dp, Wx.line, RoundedCornerShape(5.dp))
        .padding(horizontal = 18.dp, vertical = 16.dp),
    content = content,
)

/**
 * SpaceBetween pushes the optional right-hand label to the far edge, while the title stays on the
 * left.
 */
@Composable
fun CardTitle(text: String, right: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text, color = Wx.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
        // Only null skips the label; an empty string still emits an empty Text.
        if (right != null) {
            Text(right, color = Wx.muted, fontSize = 11.sp, fontFamily = mono, letterSpacing = 1.sp)
        }
    }
}

@Composable
fun AlertStrip(
    alerts: List<Alert>,
    onClick: (Alert) -> Unit,
) {
    // Returning before the Column means no padded, empty block takes up space when there are no
    // alerts.
    if (alerts.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the first three alerts are drawn, in list order; any further alerts are not shown.
        for (alert in alerts.take(3)) {
            // Severity is compared in lowercase, and null is treated as an empty string. So
            // "Severe" gives danger = true, while "Moderate" or a missing severity falls to the
            // warning tone.
            val danger = (alert.severity ?: "").lowercase() in setOf("extreme", "severe")
            val tone = if (danger) Wx.alert else Wx.warn
            // Clip comes before clickable so the ripple follows the rounded shape. Clickable comes
            // before padding so the padded area is tappable too.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(tone.copy(alpha = 0.10f))
                    .border(1.dp, tone.copy(alpha = 0.34f), RoundedCornerShape(4.dp))
                    .clickable { onClick(alert) }
                    .padding(horizontal = 13.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("⚠", color = tone, fontSize = 15.sp)
                // When the headline is null, the event text is shown instead.
                Text(
                    alert.headline ?: alert.event,
                    color = if (danger) Color(0xFFFFB3AA) else Color(0xFFF0C98A),
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Loading takes priority: while it is true, only the placeholder shows, even if a narrative is
 * already available.
 */
@Composable
fun NarrativeCard(
    narrative: Narrative?,
    loading: Boolean,
    showDays: Boolean = false,
) {
    Card {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("THE READ", color = Wx.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
            Text(
                "CLAUDE",
                color = Wx.accent,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
                modifier = Modifier
                    .border(1.dp, Wx.accent.copy(alpha = 0.35f), RoundedCornerShape(2.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }

        when {
            loading -> Text("Writing the forecast…", color = Wx.dim, fontSize = 13.sp)
            narrative == null -> Text(
                "Written forecast is not available right now.",
                color = Wx.dim,
                fontSize = 12.5.sp,
            )
            else -> {
                // Headline and watch-for are each drawn only when non-null; a blank but non-null
                // string still produces an empty block here, unlike in Section.
                narrative.headline?.let {
                    Text(
                        it,
                        color = Wx.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }
                narrative.watchFor?.let {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(Wx.warn.copy(alpha = 0.09f))
                            .border(1.dp, Wx.warn.copy(alpha = 0.30f), RoundedCornerShape(4.dp))
                            .padding(12.dp),
                    ) {
                        Text("WATCH FOR", color = Wx.warn, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                        Text(it, color = Color(0xFFF0C98A), fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    // This spacer separates the watch box from the sections below; it is added
                    // only when the box itself is shown.
                    Spacer(Modifier.height(12.dp))
                }
                Section("REST OF TODAY", narrative.today)
                Section("TONIGHT", narrative.tonight)
                // The week list needs both the flag and at least one day; each entry destructures
                // into a day string and its label.
                if (showDays && narrative.days.isNotEmpty()) {
                    Text(
                        "THE WEEK AHEAD",
                        color = Wx.dim,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        modifier = Modifier.padding(top = 13.dp, bottom = 4.dp),
                    )
                    for ((day, label) in narrative.days) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(11.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The fixed 34dp width lines the labels up in one column, even when
                            // shortDay returns an empty string for an unparseable day.
                            Text(shortDay(day), color = Wx.muted, fontSize = 11.sp, modifier = Modifier.width(34.dp))
                            Text(label, color = Wx.text2, fontSize = 12.5.sp, lineHeight = 19.sp)
                        }
                    }
                }
                Section("CONFIDENCE", narrative.confidence)
                // The first 16 characters of an ISO date-time keep the date plus hours and
                // minutes, and replacing T with a space makes it readable. A null timestamp leaves
                // the stamp empty, and a null model falls back to a fixed lowercase name.
                val stamp = narrative.generatedAt?.let {
                    " · written ${it.take(16).replace("T", " ")}"
                } ?: ""
                Text(
                    "${narrative.model ?: "claude"}$stamp",
                    color = Wx.faint,
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}

/**
 * A null, empty or whitespace-only body renders nothing, so callers can pass optional narrative
 * fields straight in.
 */
@Composable
private fun Section(title: String, body: String?) {
    if (body.isNullOrBlank()) return
    Column(Modifier.padding(top = 13.dp)) {
        Text(title, color = Wx.dim, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
        Text(body, color = Wx.text2, fontSize = 13.5.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Only the first 10 characters are parsed as a yyyy-MM-dd date, so full date-time strings work
 * too. Locale.US yields English three-letter names such as "Mon" whatever the device locale. Any
 * parse failure, such as too short or malformed input, returns an empty string instead of
 * throwing.
 */
fun shortDay(iso: String): String = try {
    LocalDate.parse(iso.take(10)).dayOfWeek
        .getDisplayName(TextStyle.SHORT, Locale.US)
} catch (_: Exception) {
    ""
}
