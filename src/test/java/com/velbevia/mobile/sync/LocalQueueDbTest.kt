/*
 * Tests LocalQueueDb against a tenant database file. Covers leases shared across two connections,
 * reclaiming stale leases, the retry limit, and BusyException when another connection holds a
 * write transaction.
 */
package com.velbevia.mobile.sync

import android.database.sqlite.SQLiteDatabase
import com.velbevia.mobile.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalQueueDbTest : AppTest() {
    /**
     * Created on first use, once per test instance.
     */
    private val tenant by lazy { TenantDb(app, "acme") }

    /**
     * Queues n rows with distinct payloads and returns their queue ids.
     */
    private fun rows(n: Int) = List(n) { tenant.enqueue("inspection_log", "INSERT", JSONObject().put("n", it)) }

    /**
     * One "status|retries" string per row, in id order, such as "PENDING|0".
     */
    private fun states() = tenant.query("SELECT sync_status || '|' || retry_count FROM sync_queue ORDER BY id")

    @Test
    fun aLeaseIsExclusive() {
        val ids = rows(2)
        LocalQueueDb.open(tenant.file).use { first ->
            LocalQueueDb.open(tenant.file).use { second ->
                assertEquals(2, first.lease(ids))
                // The first connection already holds both leases, so the second leases none and
                // sees nothing pending.
                assertEquals(0, second.lease(ids))
                assertTrue(second.getPending().isEmpty())
            }
        }
    }

    @Test
    fun reclaimStaleFreesOnlyLeasesOlderThanTheWindow() {
        val ids = rows(2)
        LocalQueueDb.open(tenant.file).use { db ->
            db.lease(ids)
            tenant.use {
                // Backdates only the first row's lease by 11 minutes.
                it.execSQL("UPDATE sync_queue SET last_retry_at = datetime('now', '-11 minutes') WHERE id = ?", arrayOf(ids[0]))
            }
            db.reclaimStale()
            // The default window frees the 11-minute-old lease but not the fresh one, and the
            // retry count stays 0, so reclaiming is not counted as a failure.
            assertEquals(listOf("PENDING|0", "SYNCING|0"), states())
            // A window of 0 frees every remaining lease.
            db.reclaimStale(0)
            assertEquals(listOf("PENDING|0", "PENDING|0"), states())
        }
    }

    @Test
    fun markFailedGivesUpAtMaxRetries() {
        val ids = rows(1)
        LocalQueueDb.open(tenant.file).use { db ->
            repeat(LocalQueueDb.MAX_RETRIES - 1) { db.markFailed(ids) }
            // Seven failures leave the row PENDING with a count of 7, so MAX_RETRIES is 8; the
            // eighth failure marks it FAILED.
            assertEquals(listOf("PENDING|7"), states())
            db.markFailed(ids)
            assertEquals(listOf("FAILED|8"), states())
        }
    }

    @Test
    fun aLockedDatabaseIsBusy() {
        val ids = rows(1)
        val holder = SQLiteDatabase.openDatabase(tenant.file.path, null, SQLiteDatabase.OPEN_READWRITE)
        LocalQueueDb.open(tenant.file).use { db ->
            holder.beginTransaction()
            try {
                // The write makes the holder take the database's write lock before lease and open
                // are tried.
                holder.execSQL("UPDATE sync_queue SET retry_count = 0")
                // Both lease and even open are expected to throw BusyException while the lock is
                // held.
                assertThrows(LocalQueueDb.BusyException::class.java) { db.lease(ids) }
                assertThrows(LocalQueueDb.BusyException::class.java) { LocalQueueDb.open(tenant.file) }
            } finally {
                // Ending without setTransactionSuccessful rolls back the holder's write.
                holder.endTransaction()
                holder.close()
            }
        }
    }
}
