package com.garronex.wx

import android.app.Application
import com.garronex.wx.alerts.Channels

/** Application — creates notification channels at launch. */
class WxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs at every process start; recreating an existing channel keeps the user's settings.
        Channels.register(this)
    }
}
