package com.velbevia.mobile.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import java.io.File
import org.json.JSONObject

/**
 * Native (no-JS) access to the app-local SQLite database (db name `nexus_local`,
 * optionally tenant-scoped), holding a queue `sync_queue` plus `inspection_log`
 * and `sync_meta` tables. We operate directly on rows in `sync_queue` — the
 * stored payload is not decoded here; rows are read oldest-first.
 *
 * Concurrency/safety contract:
 * - Each statement runs on its own; no transaction is held across calls.
 * - `lease()` moves rows PENDING→SYNCING (only if still PENDING) so two concurrent
 *   sync passes can never pick the same row.
 * - `reclaimStale()` returns rows whose lease is older than the lease window to PENDING.
 */
class LocalQueueDb private constructor(private val db: SQLiteDatabase) : AutoCloseable {

    companion object {
        const val BATCH_LIMIT = 40
        const val MAX_RETRIES = 8
        const val LEASE_MINUTES = 10

        /** Default DB name, used when there is no tenant id. */
        private const val BASE_NAME = "nexus_local"

        /** tenantId → [A-Za-z0-9_-] (max 48); other characters become '_'. */
        @JvmStatic
        fun sanitizeTenantId(companyId: String?): String {
            val raw = companyId ?: ""
            // Null becomes empty. Replacement happens before truncation, for example "acme.co/1"
            // becomes "acme_co_1".
            return raw.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(48)
        }

        @JvmStatic
        fun dbNameForTenant(companyId: String?): String {
            val tid = sanitizeTenantId(companyId)
            // An empty tenant id maps to the shared base name, not "nexus_local_".
            return if (tid.isEmpty()) BASE_NAME else "${BASE_NAME}_$tid"
        }

        /**
         * Locate the on-disk DB file for this tenant. Tries ("SQLite", ".db", "")
         * suffix layouts across the tenant-scoped name first, then falls back to the
         * base name. Returns the first file that exists, or null.
         */
        @JvmStatic
        fun resolveFile(context: Context, companyId: String?): File? {
            // The linked set keeps tenant-first order and drops the duplicate when the tenant name
            // collapses to the base name.
            for (name in linkedSetOf(dbNameForTenant(companyId), BASE_NAME)) {
                val candidates = listOf(
                    context.getDatabasePath("${name}SQLite.db"),
                    context.getDatabasePath("$name.db"),
                    context.getDatabasePath(name),
                )
                for (f in candidates) if (f.isFile) return f
            }
            return null
        }

        @JvmStatic
        @Throws(BusyException::class)
        fun open(file: File): LocalQueueDb {
            // Without CREATE_IF_NECESSARY, opening fails when the file is missing, so callers pass
            // a path from resolveFile.
            val db = try {
                SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: SQLiteException) {
                val msg = (e.message ?: "").lowercase()
                // Lock or busy failures at open time become the retryable BusyException; any other
                // failure is rethrown unchanged.
                if ("locked" in msg || "busy" in msg) throw BusyException(e) else throw e
            }
            // Best-effort: allow a short busy window instead of failing on
            // transient contention.
            try { db.rawQuery("PRAGMA busy_timeout=5000", null).use { it.moveToFirst() } } catch (_: Exception) {}
            return LocalQueueDb(db)
        }
    }

    class BusyException(cause: Throwable) : Exception("sqlite busy", cause)

    /**
     * Close errors are swallowed so that use {} never throws on exit.
     */
    override fun close() { try { db.close() } catch (_: Exception) {} }

    /**
     * Lease-expiry sweep: return rows stuck in SYNCING to PENDING so they aren't lost.
     * A lease is reclaimed when `last_retry_at` is NULL or older than the lease window
     * (default 10 min); a non-positive window reclaims every SYNCING row.
     */
    @Throws(BusyException::class)
    fun reclaimStale(maxAgeMin: Int = LEASE_MINUTES) {
        // A non-positive window skips the age check and frees every leased row, including those a
        // live pass still holds.
        if (maxAgeMin <= 0) {
            exec(
                "UPDATE sync_queue SET sync_status = 'PENDING' " +
                    "WHERE sync_status = 'SYNCING'",
            )
            return
        }
        // Both sides are datetime() text in UTC, so a plain comparison orders correctly. With
        // maxAgeMin 10 the bound argument is "-10 minutes".
        exec(
            "UPDATE sync_queue SET sync_status = 'PENDING' " +
                "WHERE sync_status = 'SYNCING' " +
                "AND (last_retry_at IS NULL " +
                "     OR last_retry_at <= datetime('now', ?))",
            arrayOf("-" + maxAgeMin + " minutes"),
        )
    }

    /** Peek up to [limit] PENDING rows oldest-first WITHOUT changing their status. */
    fun getPending(limit: Int = BATCH_LIMIT): List<QueueRow> {
        val out = ArrayList<QueueRow>()
        db.rawQuery(
            "SELECT id, table_name, operation, payload, retry_count " +
                " FROM sync_queue " +
                "WHERE sync_status = 'PENDING' " +
                "ORDER BY timestamp ASC " +
                "LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            val iId = c.getColumnIndex("id")
            val iTable = c.getColumnIndex("table_name")
            val iOp = c.getColumnIndex("operation")
            val iPayload = c.getColumnIndex("payload")
            val iRetry = c.getColumnIndex("retry_count")
            while (c.moveToNext()) {
                // Null columns get defaults; a missing retry_count column reads as 0.
                out.add(QueueRow(
                    id = c.getLong(iId),
                    tableName = c.getString(iTable) ?: "",
                    operation = c.getString(iOp) ?: "INSERT",
                    payloadRaw = c.getString(iPayload) ?: "{}",
                    retryCount = if (iRetry >= 0) c.getInt(iRetry) else 0,
                ))
            }
        }
        return out
    }

    /** Lease the given rows for this pass (PENDING→SYNCING). Returns rows leased. */
    @Throws(BusyException::class)
    fun lease(ids: List<Long>): Int {
        if (ids.isEmpty()) return 0
        // The sync_status = 'PENDING' guard makes a lease exclusive: a pass racing for the same
        // ids gets a lower count. Callers should trust the returned count, not the ids they
        // passed. The stamped last_retry_at is what reclaimStale ages against.
        return updateIn(
            "UPDATE sync_queue SET sync_status = 'SYNCING', last_retry_at = datetime('now') " +
                "WHERE id IN (%s) AND sync_status = 'PENDING'",
            ids,
        )
    }

    /** Release leased rows back to PENDING. */
    @Throws(BusyException::class)
    fun releaseToPending(ids: List<Long>) {
        // Only rows still SYNCING are released, and retry_count is left as is.
        if (ids.isEmpty()) return
        updateIn(
            "UPDATE sync_queue SET sync_status = 'PENDING' " +
                "WHERE id IN (%s) AND sync_status = 'SYNCING'",
            ids,
        )
    }

    @Throws(BusyException::class)
    fun markSynced(ids: List<Long>) {
        // No status guard: a row is marked SYNCED whatever its current status.
        if (ids.isEmpty()) return
        updateIn(
            "UPDATE sync_queue SET sync_status = 'SYNCED', last_retry_at = datetime('now') " +
                "WHERE id IN (%s)",
            ids,
        )
    }

    @Throws(BusyException::class)
    fun markFailed(ids: List<Long>, maxRetries: Int = MAX_RETRIES) {
        if (ids.isEmpty()) return
        // SQLite evaluates every SET expression against the row's old values, so the CASE must
        // test retry_count + 1 itself. With maxRetries 8, a row at 7 becomes 8 and FAILED; a row
        // at 6 becomes 7 and PENDING.
        updateIn(
            """
            UPDATE sync_queue
               SET retry_count = retry_count + 1,
                   sync_status = CASE
                     WHEN retry_count + 1 >= $maxRetries THEN 'FAILED'
                     ELSE 'PENDING'
                   END,
                   last_retry_at = datetime('now')
             WHERE id IN (%s)
            """.trimIndent(),
            ids,
        )
    }

    fun pendingCount(): Int {
        return db.rawQuery(
            "SELECT COUNT(*) AS cnt FROM sync_queue WHERE sync_status = 'PENDING'",
            null,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /** Post-success bookkeeping for a synced inspection_log row: flip its local `is_synced` flag. */
    @Throws(BusyException::class)
    fun markInspectionSynced(rowId: Long) {
        // Non-positive ids are ignored.
        if (rowId <= 0L) return
        exec("UPDATE inspection_log SET is_synced = 1 WHERE id = ?", arrayOf(rowId.toString()))
    }

    @Throws(BusyException::class)
    fun bindAttachment(localUuid: String, hubId: Long) {
        if (localUuid.isBlank()) return
        // This is device-local time with no zone suffix.
        val now = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        if (hubId > 0L) {
            // Re-key the attachment to its Hub id and mark it synced and not deleted.
            exec(
                "UPDATE joint_attachment_local " +
                    "   SET local_uuid = ?, is_synced = 1, is_deleted = 0, updated_at = ? " +
                    " WHERE local_uuid = ? OR CAST(id AS TEXT) = ?",
                arrayOf("hub-$hubId", now, localUuid, localUuid),
            )
        } else {
            exec(
                "UPDATE joint_attachment_local SET is_synced = 1, updated_at = ? " +
                    "WHERE local_uuid = ? OR CAST(id AS TEXT) = ?",
                arrayOf(now, localUuid, localUuid),
            )
        }
    }

    data class PullCursor(val ts: String, val id: Int)

    /** sync_meta for inspection_log ({last_sync_ts:string, last_sync_id:number}); zeros when empty. */
    fun pullCursor(): PullCursor =
        db.rawQuery(
            "SELECT last_sync_ts, last_sync_id FROM sync_meta WHERE table_name = ?",
            arrayOf("inspection_log"),
        ).use { c ->
            if (!c.moveToFirst()) PullCursor("", 0)
            else PullCursor(c.getString(0) ?: "", c.getInt(1))
        }

    // exec() goes through wrapBusy (not raw): like updateIn, locked/busy errors are
    // bucketed as the retryable BusyException instead of leaking a fatal SQLiteException.
    @Throws(BusyException::class)
    private fun exec(sql: String, args: Array<String>? = null) {
        wrapBusy { if (args == null) db.execSQL(sql) else db.execSQL(sql, args) }
    }

    @Throws(BusyException::class)
    private fun updateIn(sqlTemplate: String, ids: List<Long>): Int {
        // There is one placeholder per id, so the ids list must be non-empty or the SQL becomes IN
        // (). Every caller returns early on an empty list.
        val placeholders = ids.joinToString(",") { "?" }
        // %s is substituted; the rest of the template's % belongs to SQL, so we
        // must not run it through String.format.
        val sql = sqlTemplate.replace("%s", placeholders)
        return wrapBusy {
            val stmt = db.compileStatement(sql)
            try {
                // Statement parameters are 1-based.
                ids.forEachIndexed { i, id -> stmt.bindLong(i + 1, id) }
                stmt.executeUpdateDelete()
            } finally {
                stmt.close()
            }
        }
    }

    @Throws(BusyException::class)
    private inline fun <T> wrapBusy(block: () -> T): T {
        // SQLiteDatabaseLockedException is a subclass of SQLiteException, so it must be caught
        // first. Other errors fall back to matching "locked" or "busy" in the message.
        return try {
            block()
        } catch (e: SQLiteDatabaseLockedException) {
            throw BusyException(e)
        } catch (e: SQLiteException) {
            val msg = (e.message ?: "").lowercase()
            if ("locked" in msg || "busy" in msg) throw BusyException(e) else throw e
        }
    }

    data class QueueRow(
        val id: Long,
        val tableName: String,
        val operation: String,
        val payloadRaw: String,
        val retryCount: Int,
    ) {
        /** The stored JSON payload; an empty object when blank or unparsable. */
        fun payloadObject(): JSONObject = try {
            if (payloadRaw.isBlank()) JSONObject() else JSONObject(payloadRaw)
        } catch (_: Exception) {
            JSONObject()
        }

        /** Shallow map of the payload's top-level keys to their JSON values. */
        fun payloadMap(): Map<String, Any?> {
            val obj = payloadObject()
            val out = LinkedHashMap<String, Any?>()
            // Nested objects and arrays stay as org.json values, and a JSON null comes back as
            // JSONObject.NULL, not Kotlin null.
            for (k in obj.keys()) out[k] = obj.opt(k)
            return out
        }
    }
}
