/*
 * Registers and removes the periodic WorkManager job that runs AlertWorker, keyed by one unique
 * work name so that ensureScheduled and cancel act on the same schedule and repeated scheduling
 * calls never stack copies.
 */
package com.garronex.wx.alerts

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.garronex.wx.Config
import java.util.concurrent.TimeUnit

/** Schedules the background alert poll. */
object AlertScheduler {
    private const val WORK = "laurel-wx-alerts"

    fun ensureScheduled(ctx: Context) {
        val request = PeriodicWorkRequest.Builder(AlertWorker::class.java, Config.ALERT_CHECK_MINUTES, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        // Because of KEEP, a changed interval, constraint or backoff only takes effect after
        // cancel removes the existing work and this runs again.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.KEEP, // keep an existing schedule instead of replacing it
            request,
        )
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }
}
