package com.garronex.wx

/** One of the bottom tabs, with its label and glyph. */
enum class Tab(val label: String, val glyph: String) {
    /**
     * Declaration order fixes each entry's ordinal and its position in values().
     */
    Now("Now", "⌂"),
    Radar("Radar", "◎"),
    TenDay("10-Day", "▤"),
    More("More", "≡"),
}
