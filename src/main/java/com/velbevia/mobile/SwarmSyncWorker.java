/*
 * WorkManager worker that runs one queue flush pass and turns its outcome into a work result;
 * scheduling is handed to the flush scheduler's periodic setup.
 */
package com.velbevia.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velbevia.mobile.sync.QueueFlushEngine;
import com.velbevia.mobile.sync.QueueFlushOutcome;
import com.velbevia.mobile.sync.QueueFlushScheduler;

public class SwarmSyncWorker extends Worker {

  public static final String WORK_NAME = "nexus-swarm-sync";

  public SwarmSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  public static void schedule(Context context) {
    QueueFlushScheduler.ensurePeriodic(context);
  }

  @NonNull
  @Override
  public Result doWork() {
    QueueFlushOutcome outcome = QueueFlushEngine.run(getApplicationContext());
    // RETRY asks WorkManager to run this again later with backoff, FAILURE ends this run, and any
    // other outcome counts as success.
    if (outcome == QueueFlushOutcome.RETRY) {
      return Result.retry();
    }
    if (outcome == QueueFlushOutcome.FAILURE) {
      return Result.failure();
    }
    return Result.success();
  }
}
