/*
 * Reduces one day's nullable forecast numbers to a Cond, whose key then selects a glyph and a
 * tint, while confidence ranks a day only by its index. The when in classify is ordered: snow,
 * then storms and rain, then wind, then cloud cover, and the first matching branch wins.
 */
package com.garronex.wx.ui

import androidx.compose.ui.graphics.Color

/**
 * Classifies daily forecast values into a condition key and label, and
 * maps condition keys to glyphs and tints.
 */
object WxCond {
    // Warmest daily high (°F) at which snow is still classified as snow.
    private const val SNOW_MAX_F = 36.0

    /**
     * The key is what glyph and tint match on; any unlisted key falls back to their else defaults.
     */
    data class Cond(val key: String, val label: String)

    fun classify(
        precipIn: Double?,
        snowIn: Double?,
        popPct: Int?,
        cloudPct: Int?,
        highF: Double?,
        gustMph: Double?,
    ): Cond {
        /**
         * Nulls count as zero, so an all-null call gets no wet or windy branch and returns
         * Cond("clear", "Dry").
         */
        val pop = popPct ?: 0
        val precip = precipIn ?: 0.0
        val snow = snowIn ?: 0.0
        val gust = gustMph ?: 0.0
        val wet = pop >= 35 || precip >= .05
        /**
         * A missing high does not block snow, only a high above SNOW_MAX_F does.
         */
        val snowAllowed = wet && snow >= .25 && (highF == null || highF <= SNOW_MAX_F)
        when {
            snowAllowed && snow >= 3.0 -> {
                return Cond("snow", "Snow")
            }
            // With snow 1.0 and precip 0.1, 1.0 >= 0.6 gives "Light snow"; with precip 0.2, 1.0 <
            // 1.2 falls through to "Wintry mix".
            wet && snow >= .25 && (highF == null || highF <= SNOW_MAX_F) && snow >= precip * 6 -> {
                return Cond("snow", "Light snow")
            }
            wet && snow >= .25 && (highF == null || highF <= SNOW_MAX_F) -> {
                return Cond("sleet", "Wintry mix")
            }
            // A null high counts as 0, so it never yields storms.
            wet && precip >= .4 && (highF ?: 0.0) >= 70 && gust >= 20 -> {
                return Cond("storm", "Storms")
            }
            wet && precip >= .5 -> {
                return Cond("rain", "Rain")
            }
            wet && precip >= .1 -> {
                return Cond("showers", "Showers")
            }
            wet -> {
                return Cond("showers", "Spotty showers")
            }
            // Wind is only checked on dry days, because every wet day has returned by now.
            gust >= 35 -> {
                return Cond("wind", "Windy")
            }
            cloudPct == null -> {
                // Without cloud data, a pop of 20 to 34 reads as a chance of showers.
                return if (pop >= 20) Cond("pcloudy", "Chance of showers") else Cond("clear", "Dry")
            }
            cloudPct >= 85 -> {
                return Cond("cloudy", "Overcast")
            }
            cloudPct >= 60 -> {
                return Cond("mcloudy", "Mostly cloudy")
            }
            cloudPct >= 30 -> {
                return Cond("pcloudy", "Partly cloudy")
            }
            else -> return Cond("clear", "Sunny")
        }
    }

    fun glyph(key: String): String = when (key) {
        "rain" -> "☔"
        "snow" -> "❄"
        "sleet" -> "🌨"
        "storm" -> "⛈"
        "showers" -> "🌦"
        "cloudy" -> "☁"
        "mcloudy" -> "☁"
        "pcloudy" -> "⛅"
        "clear" -> "☀"
        "wind" -> "🌬"
        else -> "☁"
    }

    fun tint(key: String): Color = when (key) {
        "storm" -> Wx.alert
        "rain" -> Wx.rain
        "showers" -> Wx.rain
        "snow" -> Wx.cool
        "sleet" -> Wx.cool
        "clear" -> Wx.warn
        "pcloudy" -> Wx.text2
        "mcloudy" -> Wx.muted
        "cloudy" -> Wx.muted
        "wind" -> Wx.muted
        else -> Wx.text2
    }

    /** Confidence label and color by forecast day index:
     * 0–1 high, 2–4 moderate, later days low. */
    fun confidence(dayIndex: Int): Pair<String, Color> = when {
        // Negative indexes also count as high confidence.
        dayIndex <= 1 -> "High confidence" to Wx.accent
        dayIndex <= 4 -> "Moderate confidence" to Color(0xFFA8B872)
        else -> "Low confidence — trend only" to Wx.muted
    }
}
