/*
 * Runs one sync pass for the stored session. It pushes queued local changes to the server through
 * HubRestClient, then pulls server changes since a saved cursor and writes them, with the next
 * cursor, to an inbox JSON file. With a SQLite queue file, each row is leased, dispatched and then
 * marked synced, released or failed. Without one, rows from a snapshot JSON file are sent and
 * their results are not tracked.
 */
package com.velbevia.mobile.sync

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flushes the persisted offline queue through [HubRestClient] and stores the pulled
 * server delta in the inbox file.
 */
object QueueFlushEngine {
    private const val TAG = "NexusQueueFlush"
    private const val SNAPSHOT = "nexus_sync_snapshot.json"
    private const val INBOX = "nexus_sync_inbox.json"

    @JvmStatic
    fun run(context: Context): QueueFlushOutcome {
        val app = context.applicationContext
        // A missing or unusable session counts as SUCCESS, so WorkManager does not retry until a
        // session exists.
        val session = SyncSessionStore.load(app) ?: return QueueFlushOutcome.SUCCESS
        if (!session.isUsable) {
            return QueueFlushOutcome.SUCCESS
        }
        val rest = HubRestClient(app, session)
        val dbFile = LocalQueueDb.resolveFile(app, session.companyId)

        return try {
            var outcome = QueueFlushOutcome.SUCCESS
            if (dbFile != null) {
                outcome = flushSqlite(dbFile, rest)
                // Each run handles only one batch of up to BATCH_LIMIT rows. If rows remain after
                // a clean batch, another run is queued instead of looping here.
                if (outcome == QueueFlushOutcome.SUCCESS && hasMorePending(dbFile)) {
                    QueueFlushScheduler.enqueueOnNetwork(app)
                }
            } else {
                flushSnapshotFallback(app, rest)
            }
            // The pull runs even when the push returned RETRY or FAILURE, and any exception it
            // throws replaces the push outcome.
            pullInbox(app, rest, dbFile)
            outcome
        } catch (e: LocalQueueDb.BusyException) {
            QueueFlushOutcome.RETRY
        } catch (e: HubRestClient.AuthDeadException) {
            QueueFlushOutcome.FAILURE
        } catch (e: Exception) {
            Log.w(TAG, "flush failed: ${e.message}")
            QueueFlushOutcome.RETRY
        }
    }

    private fun hasMorePending(dbFile: File): Boolean =
        LocalQueueDb.open(dbFile).use { it.pendingCount() > 0 }

    private fun flushSqlite(dbFile: File, rest: HubRestClient): QueueFlushOutcome {
        val pending =
            LocalQueueDb.open(dbFile).use { db ->
                db.reclaimStale()
                db.getPending(LocalQueueDb.BATCH_LIMIT)
            }
        // Set when a row failed in a way worth retrying later; the loop still processes the rest.
        var retry = false
        for (row in pending) {
            // Each row is leased separately before dispatch; a lease count of zero or less skips
            // the row.
            val leased = LocalQueueDb.open(dbFile).use { it.lease(listOf(row.id)) }
            if (leased <= 0) continue

            // Ok marks the row synced. Stale returns it to pending without asking for a retry.
            // AuthDead releases it and ends the batch with FAILURE, leaving later rows untouched.
            // Transient marks it failed and asks for RETRY. Fail asks for RETRY only if its reason
            // mentions network, as with "Network unreachable".
            when (val r = rest.dispatch(row)) {
                is HubRestClient.ItemResult.Ok -> {
                    LocalQueueDb.open(dbFile).use { db ->
                        db.markSynced(listOf(row.id))
                        ackLocalRows(db, row, r.body)
                    }
                }
                is HubRestClient.ItemResult.Stale -> {
                    LocalQueueDb.open(dbFile).use { it.releaseToPending(listOf(row.id)) }
                }
                is HubRestClient.ItemResult.AuthDead -> {
                    LocalQueueDb.open(dbFile).use { it.releaseToPending(listOf(row.id)) }
                    return QueueFlushOutcome.FAILURE
                }
                is HubRestClient.ItemResult.Transient -> {
                    LocalQueueDb.open(dbFile).use { it.markFailed(listOf(row.id)) }
                    retry = true
                }
                is HubRestClient.ItemResult.Fail -> {
                    LocalQueueDb.open(dbFile).use { it.markFailed(listOf(row.id)) }
                    if (r.reason.contains("network", ignoreCase = true)) {
                        retry = true
                    }
                }
            }
        }
        return if (retry) QueueFlushOutcome.RETRY else QueueFlushOutcome.SUCCESS
    }

    /**
     * Marks the payload's inspection row synced when its id is positive, and for attachment
     * operations binds a non-blank local_uuid to the returned server id.
     */
    private fun ackLocalRows(db: LocalQueueDb, row: LocalQueueDb.QueueRow, body: JSONObject?) {
        val payload = row.payloadMap()
        val op = HubRestDispatch.cloudOp(payload, row.operation).lowercase(Locale.ROOT)
        val localRowId = HubRestDispatch.payloadRowId(payload)
        if (localRowId > 0L) {
            db.markInspectionSynced(localRowId)
        }
        if (op == "attachment") {
            val localUuid = payload["local_uuid"]?.toString() ?: ""
            if (localUuid.isNotBlank()) {
                // If item exists but lacks id, optLong gives 0 and body.id is not consulted;
                // body.id is used only when item is absent.
                val serverId = body?.optJSONObject("item")?.optLong("id")
                    ?: body?.optLong("id")
                    ?: 0L
                db.bindAttachment(localUuid, serverId)
            }
        }
    }

    /** Used when there is no SQLite queue file; dispatches rows from the snapshot file, ignoring results. */
    private fun flushSnapshotFallback(context: Context, rest: HubRestClient) {
        val snapFile = File(context.filesDir, SNAPSHOT)
        if (!snapFile.isFile) return
        val root = try {
            JSONObject(snapFile.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            return
        }
        val pending = root.optJSONArray("pending") ?: return
        for (i in 0 until pending.length()) {
            val o = pending.optJSONObject(i) ?: continue
            val row = LocalQueueDb.QueueRow(
                o.optLong("id"),
                o.optString("table_name"),
                o.optString("operation", "INSERT"),
                o.optString("payload", "{}"),
                0,
            )
            rest.dispatch(row)
        }
    }

    private fun pullInbox(context: Context, rest: HubRestClient, dbFile: File?) {
        val cursor =
            if (dbFile != null) {
                // A failed cursor read restarts the pull from an empty ts and id 0.
                try {
                    LocalQueueDb.open(dbFile).use { it.pullCursor() }
                } catch (_: Exception) {
                    LocalQueueDb.PullCursor("", 0)
                }
            } else {
                readSnapshotCursor(context)
            }

        val delta =
            try {
                // Only AuthDeadException escapes, making run return FAILURE; other errors or a
                // null delta leave the existing inbox file as it was.
                rest.pullDelta(cursor.ts, cursor.id)
            } catch (e: HubRestClient.AuthDeadException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "pull failed: ${e.message}")
                return
            } ?: return

        val inbox = JSONObject()
        inbox.put("changes", delta.optJSONArray("changes") ?: JSONArray())
        val cur = JSONObject()
        // When the response omits next_since or next_id, the request's cursor values are kept, and
        // missing changes become an empty array.
        cur.put("ts", delta.optString("next_since", cursor.ts))
        cur.put("id", delta.optInt("next_id", cursor.id))
        inbox.put("cursor", cur)
        // FileOutputStream overwrites the inbox on each successful pull rather than appending.
        writeFile(File(context.filesDir, INBOX), inbox.toString())
    }

    private fun readSnapshotCursor(context: Context): LocalQueueDb.PullCursor {
        val snapFile = File(context.filesDir, SNAPSHOT)
        if (!snapFile.isFile) return LocalQueueDb.PullCursor("", 0)
        return try {
            val root = JSONObject(snapFile.readText(Charsets.UTF_8))
            val c = root.optJSONObject("cursor")
            LocalQueueDb.PullCursor(
                c?.optString("ts", "") ?: "",
                c?.optInt("id", 0) ?: 0,
            )
        } catch (_: Exception) {
            LocalQueueDb.PullCursor("", 0)
        }
    }

    private fun writeFile(file: File, content: String) {
        FileOutputStream(file).use { it.write(content.toByteArray(Charsets.UTF_8)) }
    }
}
