package com.garronex.wx.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * Wx — the app's color palette.
 */
object Wx {
    val ground = Color(0xFF08080B)
    val panel = Color(0xFF0D0D14)
    val panel2 = Color(0xFF10101A)
    /**
     * line and line2 are white at low alpha (0x17 and 0x24), so they lighten whatever panel they
     * are drawn over.
     */
    val line = Color(0x17FFFFFF)
    val line2 = Color(0x24FFFFFF)
    val text = Color(0xFFF4F4F7)
    val text2 = Color(0xFFC9C9D4)
    val muted = Color(0xFF9A9AA8)
    val dim = Color(0xFF66666F)
    val faint = Color(0xFF4A4A54)
    val accent = Color(0xFF43E08A)
    val accentInk = Color(0xFF06200F)
    val warn = Color(0xFFF0A742)
    val alert = Color(0xFFFF6B5D)
    val cool = Color(0xFF39B6C8)
    val rain = Color(0xFF2B6FD4)
    val ember = Color(0xFFFF8A5C)
}

/** The monospace face for figures, clocks and codes. */
val mono: FontFamily = FontFamily.Monospace
