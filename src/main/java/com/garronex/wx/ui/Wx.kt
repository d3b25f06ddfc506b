package com.garronex.wx.ui

import androidx.compose.ui.graphics.Color

/**
 * Wx — the app's color palette.
 */
object Wx {
    val Ground = Color(0xFF08080B)
    val Panel = Color(0xFF0D0D14)
    val Panel2 = Color(0xFF10101A)
    /**
     * Line and Line2 are white at low alpha (0x17 and 0x24), so they lighten whatever panel they
     * are drawn over.
     */
    val Line = Color(0x17FFFFFF)
    val Line2 = Color(0x24FFFFFF)
    val Text = Color(0xFFF4F4F7)
    val Text2 = Color(0xFFC9C9D4)
    val Muted = Color(0xFF9A9AA8)
    val Dim = Color(0xFF66666F)
    val Faint = Color(0xFF4A4A54)
    val Accent = Color(0xFF43E08A)
    val AccentInk = Color(0xFF06200F)
    val Warn = Color(0xFFF0A742)
    val Alert = Color(0xFFFF6B5D)
    val Cool = Color(0xFF39B6C8)
    val Rain = Color(0xFF2B6FD4)
    val Ember = Color(0xFFFF8A5C)
}
