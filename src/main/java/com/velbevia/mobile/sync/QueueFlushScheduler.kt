package com.velbevia.mobile.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velbevia.mobile.SwarmSyncWorker
import java.util.concurrent.TimeUnit

/** Schedules the queue flush with WorkManager; both kinds of work wait for a connected network. */
object QueueFlushScheduler {
    private const val FLUSH_WORK_NAME = "nexus-queue-flush"

    private fun onNetwork(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** The background sync every 15 minutes; an existing schedule is kept. */
    @JvmStatic
    fun ensurePeriodic(context: Context) {
        val request = PeriodicWorkRequest.Builder(SwarmSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(onNetwork())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SwarmSyncWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * One flush as soon as a network is up. It is chained after a flush already queued or running
     * (the engine calls this from inside one), so neither is dropped or cancelled.
     */
    @JvmStatic
    fun enqueueOnNetwork(context: Context) {
        val request = OneTimeWorkRequest.Builder(QueueFlushWorker::class.java)
            .setConstraints(onNetwork())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            FLUSH_WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
