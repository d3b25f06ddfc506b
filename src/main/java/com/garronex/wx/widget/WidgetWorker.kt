package com.garronex.wx.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException

/** Paints every widget through WidgetUpdater; with no data at all it asks to be retried. */
class WidgetWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = try {
        WidgetUpdater.refreshAll(applicationContext)
        Result.success()
    } catch (_: IOException) {
        Result.retry()
    }

    companion object {
        private const val WORK = "laurel-wx-widgets"

        /** Redraws the widgets once a connection is there; a newer request replaces a waiting one. */
        fun refreshNow(ctx: Context) {
            val request = OneTimeWorkRequest.Builder(WidgetWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
