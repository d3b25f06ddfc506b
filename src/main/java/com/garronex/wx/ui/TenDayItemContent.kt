package com.garronex.wx.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garronex.wx.data.DayPoint

internal class TenDayItemContent(
    private val items: List<DayPoint>,
    private val lo: Double,
    private val span: Double,
    private val vm: WxViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val d = items[i]
        // Highlights the card whose index equals vm.selectedDay; a tap selects this row.
        DayCard(d, i, lo, span, i == vm.selectedDay) { vm.selectedDay = i }
    }
}
