package com.garronex.wx.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * One call to redraw every widget instance.
 *
 * Ask the widget manager which instances exist for either provider and broadcast a one-shot
 * self-update at any that do. Bounded work: it wakes nothing when no widget is pinned.
 */
object WidgetRefresh {
    fun all(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        for (cls in listOf(WxWidgetProvider::class.java, WxWidgetSmallProvider::class.java)) {
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, cls))
            // Skipping an empty id list means no broadcast is sent for a provider with no pinned
            // instance.
            if (ids.isEmpty()) continue
            // The explicit intent reaches only this provider class, which receives the ids for its
            // own instances.
            ctx.sendBroadcast(Intent(ctx, cls).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            })
        }
    }
}
