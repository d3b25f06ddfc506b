/*
 * Creates the three notification channels the alert worker posts to, keyed by the SEVERE, ALERTS
 * and RAIN ids; WxApp calls register at application start, so the channels exist when the worker
 * posts.
 */
package com.garronex.wx.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Notification channels. Three tiers by urgency, so the user can tune each one
 * independently in system settings; only the severe channel is IMPORTANCE_HIGH
 * with DND bypass.
 */
object Channels {
    /**
     * The system stores each channel under its id; renaming one creates a new channel and leaves
     * the old one with its user settings.
     */
    const val SEVERE = "severe"
    const val ALERTS = "alerts"
    const val RAIN   = "rain"

    /**
     * Creating a channel whose id already exists leaves the importance and sound the user may have
     * changed; only name and description are refreshed, so this can run at every launch.
     */
    fun register(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(
                SEVERE,
                "Severe warnings",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Tornado, flash flood and severe thunderstorm warnings. " +
                    "These make a sound and can bypass Do Not Disturb."
                setBypassDnd(true)
                enableVibration(true)
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(
                ALERTS,
                "Watches and advisories",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Less urgent National Weather Service products - " +
                    "watches, advisories, special statements."
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(
                RAIN,
                "Weather arriving",
                NotificationManager.IMPORTANCE_LOW, // no sound, no vibration
            ).apply {
                description = "A heads-up when the 15-minute model shows rain, snow, ice, " +
                    "storms, wind or fog reaching you within the hour. This is our own " +
                    "inference, not an official warning."
                // Sound is cleared and vibration turned off explicitly, keeping this channel quiet
                // alongside its LOW importance.
                setSound(null, null)
                enableVibration(false)
            }
        )
    }
}
