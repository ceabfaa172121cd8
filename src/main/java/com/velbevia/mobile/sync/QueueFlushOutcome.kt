package com.velbevia.mobile.sync

/** Result of a queue flush, mapped to a WorkManager result by [QueueFlushWorker]. */
enum class QueueFlushOutcome {
    /**
     * SUCCESS also covers runs skipped for lacking a usable session.
     */
    SUCCESS,
    RETRY,
    FAILURE,
}
