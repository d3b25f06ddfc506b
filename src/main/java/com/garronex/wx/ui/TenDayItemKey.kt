/*
 * Lets a key function that takes an index and a day be looked up by index alone.
 */
package com.garronex.wx.ui

import com.garronex.wx.data.DayPoint

internal class TenDayItemKey(private val key: (Int, DayPoint) -> Any, private val items: List<DayPoint>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
