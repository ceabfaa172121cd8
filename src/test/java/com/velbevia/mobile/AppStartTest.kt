/*
 * Checks that a normal launch registers the three web-facing plugins on the Capacitor bridge. It
 * also checks that launch leaves exactly one swarm sync enqueued under its unique work name,
 * repeating every 15 minutes and waiting for a connected network.
 */
package com.velbevia.mobile

import androidx.work.NetworkType
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class AppStartTest : AppTest() {

    @Test
    fun launchRegistersThePluginsOnTheBridgeAndSchedulesTheSwarmSync() {
        val bridge = launch().bridge
        for (plugin in listOf("SyncBridge", "P2pMesh", "UpdateInstaller")) {
            assertNotNull(plugin, bridge.getPlugin(plugin))
        }
        // `single()` fails both when no work is stored under the unique name and when more than
        // one is.
        val work = workManager.getWorkInfosForUniqueWork(SwarmSyncWorker.WORK_NAME).get().single()
        assertTrue(work.tags.contains(SwarmSyncWorker::class.java.name))
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }
}
