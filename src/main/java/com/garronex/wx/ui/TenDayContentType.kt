/*
 * Gives Compose a content-type lookup that returns null for every day.
 */
package com.garronex.wx.ui

import com.garronex.wx.data.DayPoint

internal class TenDayContentType(private val items: List<DayPoint>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
