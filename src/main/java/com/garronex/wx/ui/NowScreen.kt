/*
 * Renders the current-conditions screen as one vertically scrolling column of cards, built from a
 * view model's current observation, forecast, chosen place, nearby river readings and narrative
 * state. NowScreen reads these values and passes pieces to HiLo for today's high and low, to
 * HourlyStrip for up to 24 forecast hours, and to card helpers. Missing values fall back to a
 * dash, a question mark or placeholder text, and sections with no data are left out. HourlyStrip
 * labels each hour through hourLabel and picks its icon and tint from a WxCond classification.
 */
package com.garronex.wx.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garronex.wx.data.HourPoint
import java.time.LocalDateTime
import java.time.OffsetDateTime
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun NowScreen(vm: WxViewModel) {
  // Copying these into local vals lets later null checks smart-cast them, as the provenance lines
  // do with current and forecast.
  val current = vm.current
  val forecast = vm.forecast

  Column(
    Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp)
      .padding(bottom = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Spacer(Modifier.height(8.dp))

    // ── Condition card ──
    Card {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Column {
          Text(
            forecast?.locationName ?: vm.place.name,
            color = Wx.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
          )
          // An elevation of 5280 and a sub of "Ridge" give "5,280 FT · Ridge". With neither
          // present the list is empty and the line below is skipped.
          val topline = buildList {
            forecast?.elevationFt?.let { add("%,d FT".format(it)) }
            vm.place.sub?.let { add(it) }
          }.joinToString(" · ")
          if (topline.isNotEmpty()) {
            Text(topline, color = Wx.dim, fontSize = 10.5.sp, fontFamily = mono)
          }
        }
        Column(horizontalAlignment = Alignment.End) {
          // Today's high and low come from the first daily entry. A null forecast or an empty
          // daily list shows a dash for both.
          val today = forecast?.daily?.firstOrNull()
          HiLo("HIGH", today?.highF)
          Spacer(Modifier.height(6.dp))
          HiLo("LOW", today?.lowF)
        }
      }

      Row(
        Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          current?.tempF?.roundToInt()?.toString() ?: "—",
          color = Wx.text, fontSize = 72.sp, fontWeight = FontWeight.Medium,
          fontFamily = mono, lineHeight = 72.sp,
        )
        Text(
          "°F",
          color = Wx.muted, fontSize = 24.sp,
          modifier = Modifier.padding(start = 4.dp, top = 10.dp),
        )
      }

      Text(
        current?.conditions ?: "Forecast only",
        color = Wx.text2, fontSize = 14.sp,
      )

      Spacer(Modifier.height(14.dp))
      // Wind of 12.4 mph with no direction becomes "12 " and is trimmed to "12". A null speed
      // shows a dash even when a direction exists. Pressure 29.921 shows as "29.92".
      StatGrid(listOf(
        "DEW PT" to (current?.dewpointF?.let { "${it.roundToInt()}°" } ?: "—"),
        "WIND"   to (current?.let { c ->
          c.windMph?.let { "${it.roundToInt()} ${c.windDir ?: ""}".trim() }
        } ?: "—"),
        "HUMIDITY" to (current?.humidityPct?.let { "$it%" } ?: "—"),
        "PRESSURE" to (current?.pressureInHg?.let { "%.2f".format(it) } ?: "—"),
      ))

      // Provenance
      val provParts = buildList {
        // The station check smart-casts current to non-null here. An unknown distance or elevation
        // is printed as "?".
        if (current?.station != null) add("OBSERVED ${current.station} · ${current.distanceMi ?: "?"} MI · ${current.elevationFt ?: "?"} FT")
        if (forecast != null) add("FORECAST ${forecast.sourceKind?.uppercase().orEmpty()} · ${forecast.sourceNote.orEmpty()}")
      }
      if (provParts.isNotEmpty()) {
        Text(
          provParts.joinToString("\n"),
          color = Wx.dim, fontSize = 10.sp, fontFamily = mono,
          modifier = Modifier.padding(top = 14.dp),
          lineHeight = 16.sp,
        )
      }
    }

    Spacer(Modifier.height(14.dp))

    // ── Hourly ──
    val hr = forecast?.hourly
    // isNullOrEmpty lets hr be used as non-null inside the block. take(24) passes at most the
    // first 24 points, or fewer if the list is shorter.
    if (!hr.isNullOrEmpty()) {
      Card {
        CardTitle("NEXT 24 HOURS")
        HourlyStrip(hr.take(24))
      }
      Spacer(Modifier.height(14.dp))
    }

    // ── Nearby streams ──
    if (vm.rivers.isNotEmpty()) {
      Card {
        CardTitle("NEARBY STREAMS")
        // Only the first five rivers are shown, in the order the view model holds them.
        vm.rivers.take(5).forEach { r ->
          Row(
            Modifier
              .fillMaxWidth()
              .padding(vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(Modifier.weight(1f)) {
              // Lowercases the name and capitalizes only its first character, so "SNAKE RIVER"
              // becomes "Snake river".
              Text(
                r.name.lowercase().replaceFirstChar { it.uppercase() },
                color = Wx.text2, fontSize = 12.sp, maxLines = 1,
              )
              Text(
                "${r.milesAway ?: "?"} mi",
                color = Wx.dim, fontSize = 10.sp,
              )
            }
            Column(horizontalAlignment = Alignment.End) {
              Text(
                r.gageHeightFt?.let { "%.2f ft".format(it) } ?: "—",
                color = Wx.text, fontSize = 12.5.sp, fontFamily = mono,
              )
              // Changes smaller than 0.05 ft either way are hidden. A rise over 0.5 uses the alert
              // colour, any smaller rise uses warn, and a fall uses dim. So 0.62 shows "+0.62 ft /
              // 3h" in alert, and -0.10 shows "-0.10 ft / 3h", where format supplies the minus
              // sign.
              r.changeFt3h?.let { d ->
                if (abs(d) >= 0.05) {
                  val color = when {
                    d > 0.5 -> Wx.alert
                    d > 0.0 -> Wx.warn
                    else    -> Wx.dim
                  }
                  Text(
                    "${if (d > 0) "+" else ""}%.2f ft / 3h".format(d),
                    color = color, fontSize = 10.sp, fontFamily = mono,
                  )
                }
              }
            }
          }
        }
      }
      Spacer(Modifier.height(14.dp))
    }

    // ── Narrative ──
    NarrativeCard(
      narrative = vm.narrative,
      loading = vm.narrativeLoading,
    )

    Spacer(Modifier.height(14.dp))
    DonateLine()
  }
}

@Composable
private fun HiLo(label: String, temp: Double?) {
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
    Text(
      temp?.let { "${it.roundToInt()}°" } ?: "—",
      color = Wx.text, fontSize = 15.sp, fontFamily = mono,
    )
    Text(
      label,
      color = Wx.dim, fontSize = 10.sp, letterSpacing = 0.8.sp,
      modifier = Modifier.padding(bottom = 2.dp),
    )
  }
}

@Composable
private fun HourlyStrip(hours: List<HourPoint>) {
  LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    // The hour's precipitation, chance, cloud cover, temperature and gust go to WxCond.classify,
    // with the second argument passed as null. The resulting key selects both the glyph and its
    // tint.
    items(hours) { h ->
      val cond = WxCond.classify(
        h.precipIn,
        null,
        h.precipChancePct,
        h.cloudPct,
        h.tempF,
        h.gustMph,
      )
      Column(
        Modifier
          .width(60.dp)
          .clip(RoundedCornerShape(4.dp))
          .background(Wx.panel2)
          .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          hourLabel(h.time),
          color = Wx.muted, fontSize = 10.sp, fontFamily = mono,
        )
        Text(
          WxCond.glyph(cond.key),
          color = WxCond.tint(cond.key), fontSize = 18.sp,
        )
        Text(
          h.tempF?.let { "${it.roundToInt()}°" } ?: "—",
          color = Wx.text, fontSize = 14.sp, fontFamily = mono,
        )
        // A null chance counts as 0. Zero shows a single space, so every tile still has the text
        // line. At 35% or more the figure uses the rain colour.
        val chance = h.precipChancePct ?: 0
        Text(
          if (chance > 0) "$chance%" else " ",
          color = if (chance >= 35) Wx.rain else Wx.faint,
          fontSize = 10.sp, fontFamily = mono,
        )
      }
    }
  }
}

/**
 * Takes the hour as written in the string, with no time-zone conversion. The first 19 characters
 * cover date, hours, minutes and seconds, so an offset or fractional seconds after them is
 * dropped. A trailing Z is removed for minute-precision strings. If local parsing fails, the whole
 * string is parsed as an offset date-time. If both fail, the label is empty.
 */
private fun hourLabel(iso: String): String {
  // Try parsing as local time (no Z) first, then as offset format.
  return try {
    val ldt = LocalDateTime.parse(iso.take(19).removeSuffix("Z"))
    val h = ldt.hour
    val am = if (h < 12) "a" else "p"
    // Converts the 24-hour clock to 12-hour form. Hour 0 gives "12a", 12 gives "12p" and 13 gives
    // "1p".
    val hr = if (h % 12 == 0) 12 else h % 12
    "$hr$am"
  } catch (e: Exception) {
    try {
      val odt = OffsetDateTime.parse(iso)
      val ldt = odt.toLocalDateTime()
      val h = ldt.hour
      val am = if (h < 12) "a" else "p"
      val hr = if (h % 12 == 0) 12 else h % 12
      "$hr$am"
    } catch (e2: Exception) {
      ""
    }
  }
}
