/*
 * Runs QueueFlushEngine as a WorkManager job, turning SUCCESS, RETRY and FAILURE into the matching
 * success, retry and failure results.
 */
package com.velbevia.mobile.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class QueueFlushWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result =
        when (QueueFlushEngine.run(applicationContext)) {
            QueueFlushOutcome.SUCCESS -> Result.success()
            QueueFlushOutcome.RETRY -> Result.retry()
            QueueFlushOutcome.FAILURE -> Result.failure()
        }
}
