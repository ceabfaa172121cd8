package com.velbevia.mobile

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager initialises itself on demand from this configuration, on the first
 * WorkManager.getInstance, so the workers do not depend on a startup provider having run.
 */
class MainApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
