/*
 * Renders the ten-day forecast tab from the view model: a horizontally scrolling strip of day
 * tiles, a detail section for the selected day, then a source line, the narrative card and the
 * donate line. TenDayScreen reads vm.forecast, vm.loading, vm.error and vm.selectedDay. Tapping a
 * tile writes its index back into vm.selectedDay, which recomposes both the strip's highlight and
 * the detail. DayCard and DayDetail classify a day the same way through WxCond and share the
 * formatting helpers at the end. The detail's prose comes from sentence, which reuses the 35% rain
 * and 0.25-inch snow thresholds that also drive the tile tint and the grid.
 */
package com.garronex.wx.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garronex.wx.data.DayPoint
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

/** "10 Days" tab: a horizontal strip of day cards, the selected day's detail,
 *  the source note and the narrative. */
@Composable
fun TenDayScreen(vm: WxViewModel) {
    // The forecast is read once into a local so that every branch below checks the same value.
    val forecast = vm.forecast
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        when {
            // The loading text shows only while nothing has been fetched yet; during a reload with
            // an existing forecast, the old data stays on screen.
            vm.loading && forecast == null -> Text("Loading…", color = Wx.dim, modifier = Modifier.padding(16.dp))
            // A null forecast and an empty daily list both land here, and vm.error, when set,
            // replaces the generic message.
            forecast?.daily.isNullOrEmpty() -> Text(vm.error ?: "No daily forecast available.", color = Wx.muted, modifier = Modifier.padding(16.dp))
            else -> {
                // The !! cannot throw here, because isNullOrEmpty on a null receiver is true, so
                // the previous branch already caught a null forecast.
                val daily = forecast!!.daily

                Spacer(Modifier.height(8.dp))

                Card {
                    // The title prefers the forecast's own location name and falls back to the
                    // view model's place.
                    CardTitle("10 DAYS", (forecast.locationName ?: vm.place.name).uppercase())
                    // rangeLo is the coldest low across all days, or 0.0 when no day has a low;
                    // with rangeSpan it puts every tile on one shared scale so bars compare across
                    // days.
                    val rangeLo = daily.mapNotNull { it.lowF }.minOrNull() ?: 0.0
                    // rangeSpan is the width of the strip, not its top. For example, lows
                    // bottoming at 40 and highs peaking at 70 give 30. The 1.0 floor keeps the divisions in
                    // DayCard finite when every value is equal.
                    val rangeSpan = maxOf((daily.mapNotNull { it.highF }.maxOrNull() ?: 1.0) - rangeLo, 1.0)

                    // Day cards, scrolled horizontally.
                    LazyRow(modifier = Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The index doubles as the day offset: tile 0 is labelled TODAY and
                        // confidence falls as i grows.
                        itemsIndexed(daily) { i, day ->
                            DayCard(day, i, rangeLo, rangeSpan, i == vm.selectedDay) { vm.selectedDay = i }
                        }
                    }

                    HorizontalRule()
                    // The stored selection can outlast a shorter list, so it is clamped before
                    // indexing; for example, 9 with seven days becomes 6.
                    val selectedIndex = vm.selectedDay.coerceIn(daily.indices)
                    DayDetail(daily[selectedIndex], selectedIndex)
                }

                // Source attribution footer.
                Spacer(Modifier.height(10.dp))
                // The footer appears only when a source note exists; a missing sourceKind leaves
                // the line starting at the separator.
                forecast.sourceNote?.let { note ->
                    Text(
                        "${forecast.sourceKind?.uppercase() ?: ""} · $note",
                        color = Wx.dim, fontSize = 10.5.sp, lineHeight = 16.sp,
                    )
                }

                Spacer(Modifier.height(14.dp))
                // The narrative text and its loading flag come straight from the view model.
                NarrativeCard(vm.narrative, vm.narrativeLoading, true)
                Spacer(Modifier.height(14.dp))
                DonateLine()
            }
        }
    }
}

/** One compact day tile in the horizontal strip. */
@Composable
private fun DayCard(point: DayPoint, index: Int, rangeLo: Double, rangeSpan: Double, selected: Boolean, onClick: () -> Unit) {
    // The six fields passed match DayDetail's call, so a tile and the detail show the same glyph
    // and label.
    val cond = WxCond.classify(point.precipIn, point.snowIn, point.precipChancePct, point.cloudPct, point.highF, point.gustMph)
    val hi = point.highF
    val lo = point.lowF
    Column(
        modifier = Modifier
            .width(92.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (selected) Wx.accent.copy(alpha = 0.10f) else Wx.panel2)
            .border(1.dp, if (selected) Wx.accent.copy(alpha = 0.42f) else Wx.line, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label goes by list position, not by date, so whatever day comes first reads TODAY.
        Text(
            if (index == 0) "TODAY" else shortDay(point.date).uppercase(),
            color = if (selected) Wx.accent else Wx.text2,
            fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        )
        // monthDay returns an empty string on an unparsable date, which leaves this line blank.
        Text(monthDay(point.date), color = Wx.dim, fontSize = 9.5.sp, fontFamily = mono)

        // Condition glyph, tinted by its class.
        Text(
            WxCond.glyph(cond.key),
            color = WxCond.tint(cond.key),
            fontSize = 26.sp,
        )
        // Short condition label, always two lines tall so the cards line up.
        Text(cond.label, color = Wx.muted, fontSize = 10.sp, lineHeight = 13.sp, textAlign = TextAlign.Center, minLines = 2)

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            // Temperatures round to the nearest degree, and a missing value shows as an em dash.
            Text(hi?.let { "${it.roundToInt()}°" } ?: "—", color = Wx.text, fontSize = 19.sp, fontFamily = mono)
            Text(lo?.let { "${it.roundToInt()}°" } ?: "—", color = Wx.muted, fontSize = 12.5.sp, fontFamily = mono)
        }
        // High/low bar positioned on the range.
        Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Wx.line)) {
            // The bar is drawn only when both the high and the low exist; otherwise only the grey
            // track shows.
            if (lo != null && hi != null) {
                // The bar is two nested boxes. The outer box runs from the left edge to the day's
                // high. The inner box fills the trailing widthFrac share of it and is aligned to
                // the end, so it starts at the low. For example, with rangeLo 40 and rangeSpan 30,
                // a 50–60° day gives start 0.333 and width 0.333. The outer box is 0.667 wide, and
                // the inner box fills half of it, ending at the right.
                val startFrac = ((lo - rangeLo) / rangeSpan).toFloat().coerceIn(0f, 1f)
                // The 0.04 floor keeps a day whose high equals its low visible as a sliver; for
                // example, 55–55 with span 30 gives 0, raised to 0.04.
                val widthFrac = ((hi - lo) / rangeSpan).toFloat().coerceIn(0.04f, 1f)
                // The outer width is capped at 1 so a bar near the top of the range stays inside
                // the track; for example, start 0.98 plus width 0.04 is capped to 1.0.
                Box(Modifier.fillMaxWidth((startFrac + widthFrac).coerceAtMost(1f)).height(3.dp)) {
                    // The inner fraction is widthFrac over the uncapped outer fraction; with start
                    // 0.333 and width 0.333 it is 0.5.
                    Box(Modifier.fillMaxWidth(widthFrac / (startFrac + widthFrac).coerceAtLeast(0.001f))
                        .height(3.dp).align(Alignment.CenterEnd).clip(RoundedCornerShape(2.dp))
                        .background(Brush.horizontalGradient(listOf(Wx.cool, Wx.warn))))
                }
            }
        }

        // A missing chance counts as 0 and shows as 0%; at 35 or above the text takes the rain
        // color.
        val chance = point.precipChancePct ?: 0
        Text("$chance%", color = if (chance >= 35) Wx.rain else Wx.dim, fontSize = 10.5.sp, fontFamily = mono)

        // Confidence bar, shorter for days further out.
        val (_, confColor) = WxCond.confidence(index)
        // The bar length steps by index: days 0–1 are full, days 2–4 are at 0.62 and day 5 onward
        // at 0.30; only the color from WxCond.confidence is used here.
        val confFrac = when {
            index <= 1 -> 1f
            index <= 4 -> 0.62f
            else -> 0.30f
        }
        Box(Modifier.fillMaxWidth().height(2.dp).background(Wx.line)) {
            Box(Modifier.fillMaxWidth(confFrac).height(2.dp).background(confColor))
        }

    }
}

/** Detail for the selected day. */
@Composable
private fun DayDetail(point: DayPoint, index: Int) {
    val cond = WxCond.classify(point.precipIn, point.snowIn, point.precipChancePct, point.cloudPct, point.highF, point.gustMph)
    // A snowfall of at least a quarter inch switches the fourth grid cell to snow, the same cut
    // that sentence uses for its snow branch.
    val snowy = (point.snowIn ?: 0.0) >= 0.25

    Row(Modifier.fillMaxWidth().padding(top = 13.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column {
            Text(fullDay(point.date), color = Wx.text, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            Text(cond.label, color = Wx.text2, fontSize = 12.5.sp)
        }
        Text(WxCond.glyph(cond.key), color = WxCond.tint(cond.key), fontSize = 34.sp)
    }

    Text(sentence(point, index), modifier = Modifier.padding(top = 11.dp), color = Wx.text2, fontSize = 13.sp, lineHeight = 21.sp)

    Spacer(Modifier.height(13.dp))
    // Four cells make two rows of two; snow shows one decimal, while precipitation goes through
    // inches.
    StatGrid(
        listOf(
            "HIGH" to (point.highF?.let { "${it.roundToInt()}°" } ?: "—"),
            "LOW" to (point.lowF?.let { "${it.roundToInt()}°" } ?: "—"),
            "CHANCE" to "${point.precipChancePct ?: 0}%",
            (if (snowy) "SNOW" else "PRECIP") to (if (snowy) "%.1f\"".format(point.snowIn) else inches(point.precipIn)),
        )
    )

    // Sun / UV / wind line.
    val line = buildList {
        // Each part is added only when its field exists, so the line shrinks instead of showing
        // placeholders.
        point.sunrise?.let { add("SUNRISE ${clock(it)}") }
        point.sunset?.let { add("SUNSET ${clock(it)}") }
        point.uvIndexMax?.let { add("UV ${it.roundToInt()}") }
        // The gust is appended in parentheses only when the wind speed itself exists; a gust
        // without a wind speed is not shown.
        point.windMph?.let { add("WIND ${it.roundToInt()} MPH" + (point.gustMph?.let { g -> " (G${g.roundToInt()})" } ?: "")) }
    }
    // Nothing is drawn when all four fields are missing.
    if (line.isNotEmpty()) {
        Text(line.joinToString("  ·  "), modifier = Modifier.padding(top = 10.dp),
            color = Wx.dim, fontSize = 10.sp, fontFamily = mono, lineHeight = 16.sp)
    }

    // This is the same confidence lookup as the tile's, so the dot color matches the tile's bar.
    val (confText, confColor) = WxCond.confidence(index)
    Row(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(confColor))
        Text(confText, color = confColor, fontSize = 10.5.sp)
    }
}

/** Two-column label/value grid. */
@Composable
fun StatGrid(cells: List<Pair<String, String>>) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).border(1.dp, Wx.line, RoundedCornerShape(4.dp))) {
        // chunked(2) pairs the cells into rows; with an odd count, the last row's single cell has
        // weight 1 and spans the full width.
        cells.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                row.forEach { (label, value) ->
                    Column(
                        Modifier.weight(1f)
                            .background(Wx.panel2)
                            .padding(vertical = 11.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(label, color = Wx.dim, fontSize = 9.5.sp, letterSpacing = 0.8.sp)
                        Text(value, modifier = Modifier.padding(top = 5.dp), color = Wx.text, fontSize = 15.sp, fontFamily = mono)
                    }
                }
            }
        }
    }
}

/**
 * Full-width 1dp divider in the line color, used between the day strip and the detail.
 */
@Composable
fun HorizontalRule() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Wx.line))
}

// ── Day narrative, built from the day's numbers ────
private fun sentence(point: DayPoint, index: Int): String {
    // Temperatures are rounded before they reach the text; missing amounts, chance and gust
    // default to zero, so the thresholds below simply fail.
    val hi = point.highF?.roundToInt()
    val lo = point.lowF?.roundToInt()
    val chance = point.precipChancePct ?: 0
    val rainIn = point.precipIn ?: 0.0
    val snowIn = point.snowIn ?: 0.0
    val gust = point.gustMph?.roundToInt() ?: 0

    // Days 0 and 1 get relative names; later days use the weekday, or "That day" when the date
    // won't parse.
    val name = when (index) {
        0 -> "Today"
        1 -> "Tomorrow"
        else -> fullDayName(point.date)
    }

    val out = mutableListOf<String>()
    // With no high there is no temperature sentence at all, even when a low exists.
    if (hi != null && lo != null) out += "$name tops out near $hi° and falls to about $lo°."
    else if (hi != null) out += "$name tops out near $hi°."

    // The first matching branch wins, so snow overrides rain; for example, chance 70 with 0.1 inch
    // fails the likely-rain test and reads as the 35% case, "only about .10"".
    when {
        // The %% is needed only here because this string goes through format; interpolation first
        // yields text such as "70%%", which format prints as "70%".
        snowIn >= 0.25 -> out += "Around %.1f\" of snow is indicated, with a $chance%% chance of something falling.".format(snowIn)
        chance >= 60 && rainIn >= 0.25 -> out += "Rain is likely \u2014 $chance% chance, on the order of ${inches(rainIn)}."
        chance >= 35 -> out += "A $chance% chance of rain, but only about ${inches(rainIn)} if it comes."
        chance >= 15 -> out += "Mostly dry, with a $chance% chance of a passing shower."
        else -> out += "Dry."
    }

    // A missing gust defaults to 0, so it never triggers this line.
    if (gust >= 30) out += "Gusts to $gust mph."
    // The frost line needs a low at or below 34 together with a high of at least 40.
    if (lo != null && hi != null && lo <= 34 && hi >= 40) {
        out += "Cold enough overnight for frost down in the hollows even if the ridges stay above it."
    }
    // Days 5 onward get the caution, the same point where the tile's confidence bar drops to 0.30.
    if (index >= 5) out += "At this range treat it as a trend, not a plan."

    return out.joinToString(" ")
}

/**
 * A null amount shows as a dash, an exact zero as 0", anything below 0.01 as trace, and the rest
 * with two decimals and the leading zero stripped, so 0.37 becomes .37" while 1.25 stays 1.25".
 */
private fun inches(v: Double?): String = when {
    v == null -> "—"
    v == 0.0 -> "0\""
    v < 0.01 -> "trace"
    else -> "%.2f\"".format(v).removePrefix("0")
}

private fun monthDay(iso: String): String = try {
    // take(10) keeps the yyyy-MM-dd part, so full timestamps parse too; month names are fixed to
    // US English.
    val d = LocalDate.parse(iso.take(10))
    "${d.month.getDisplayName(TextStyle.SHORT, Locale.US)} ${d.dayOfMonth}"
} catch (e: Exception) { "" }

private fun fullDay(iso: String): String = try {
    // On a parse failure the raw input string is returned.
    val d = LocalDate.parse(iso.take(10))
    "${d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)}, ${monthDay(iso)}"
} catch (e: Exception) { iso }

private fun fullDayName(iso: String): String = try {
    LocalDate.parse(iso.take(10)).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)
} catch (e: Exception) { "That day" }

/** Time part of an ISO timestamp in 12-hour form, e.g. "…T06:12" → "6:12 AM"; "" if it can't be parsed. */
fun clock(iso: String): String = try {
    // The time is the first five characters after T; input without a T is used whole, and hour 0
    // maps to 12 AM while 18:05 becomes 6:05 PM.
    val t = LocalTime.parse(iso.substringAfter("T").take(5))
    "%d:%02d %s".format(if (t.hour % 12 == 0) 12 else t.hour % 12, t.minute, if (t.hour < 12) "AM" else "PM")
} catch (e: Exception) { "" }
