/*
 * Runs QueueFlushWorker and SwarmSyncWorker through WorkManager against a HubStub, with the stored
 * session pointing at it. Each test writes tenant rows and queue entries through TenantDb, then
 * runs a worker until it finishes or is rescheduled. It then checks what the hub stored, the queue
 * statuses, the local synced flags and the inbox file written by the pull. The tests cover every
 * route, batching, the snapshot fallback, pull cursors, token refresh and an unreachable hub.
 */
package com.velbevia.mobile.sync

import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import com.velbevia.mobile.AppTest
import com.velbevia.mobile.SwarmSyncWorker
import hub.HubStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class QueueFlushTest : AppTest() {
    /**
     * Started on port 0 so the OS picks a free port; it accepts the tokens "a1" and "r1".
     */
    private val hub = HubStub.start(0, "a1", "r1")

    @After
    fun stopHub() = hub.stop()

    /**
     * By default the session points at this test's stub with the tokens it accepts.
     */
    private fun session(accessToken: String = "a1", refreshToken: String = "r1", port: Int = hub.port()) =
        SyncSessionStore.save(app, SyncSessionStore.Session("http://127.0.0.1:$port", accessToken, refreshToken, "acme", "c1"))

    /** Runs the worker the way WorkManager does; a retried run comes back ENQUEUED after its first attempt. */
    private fun run(worker: Class<out ListenableWorker> = QueueFlushWorker::class.java): WorkInfo {
        // This request has no constraints, so it runs at once instead of waiting for a network.
        val request = OneTimeWorkRequest.Builder(worker).build()
        workManager.enqueue(request)
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(request.id).get()!!
            // A retried run comes back ENQUEUED with runAttemptCount 1. That is taken as the
            // result instead of waiting out the backoff.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(20)
        }
        error("$worker did not finish")
    }

    private fun inbox() = JSONObject(File(app.filesDir, "nexus_sync_inbox.json").readText())

    @Test
    fun flushSendsEachRouteToTheHubAndAcksTheLocalRows() {
        session()
        val db = TenantDb(app, "acme")
        db.use {
            // The local rows must exist so acking can mark them synced; the attachment's
            // local_uuid "u1" matches the queued payload.
            it.execSQL("INSERT INTO inspection_log (id) VALUES (?)", arrayOf(1))
            it.execSQL("INSERT INTO joint_attachment_local (id, local_uuid) VALUES (?, ?)", arrayOf<Any>(9, "u1"))
        }
        // The upload payloads refer to this file by its path relative to filesDir.
        val photo = File(app.filesDir, "photos/p1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val rows = listOf(
            db.enqueue("inspection_log", "INSERT", JSONObject().put("id", 1).put("weld", "W1")),
            db.enqueue("inspection_log", "UPDATE", JSONObject().put("id", 2).put("weld", "W2")),
            db.enqueue("contractors", "INSERT", JSONObject().put("name", "Acme Weld")),
            db.enqueue(
                "joint_attachment_local", "INSERT",
                JSONObject().put("_cloud_op", "attachment").put("local_uuid", "u1").put("file_path", "photos/p1.jpg")
                    .put("spatial", JSONObject().put("line_id", "L1").put("joint_id", "J1")),
            ),
            db.enqueue(
                "lines", "INSERT",
                JSONObject().put("_cloud_op", "line_scheme").put("file_path", "photos/p1.jpg").put("line_id", "L2"),
            ),
        )

        // One run sends all five rows: an insert, an update, a contractor, an attachment upload
        // and a line scheme.
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)

        assertEquals(listOf("SYNCED"), rows.map(db::status).distinct())
        // The hub id of the inserted row is not known here, so it is found by content; the update
        // is stored under id 2.
        assertEquals("W1", JSONObject(hub.rows.values.single { "W1" in it }).getString("weld"))
        assertEquals("W2", JSONObject(hub.rows.getValue(2)).getString("weld"))
        assertEquals("Acme Weld", JSONObject(hub.contractors.values.single()).getString("name"))
        val (uploadId, upload) = hub.uploads.entries.single { it.value.kind == "attachment" }.toPair()
        // The payload's nested "spatial" object is expected to arrive as upload form fields.
        assertEquals(mapOf("line_id" to "L1", "joint_id" to "J1"), upload.fields.filterKeys { it in setOf("line_id", "joint_id") })
        assertArrayEquals(photo.readBytes(), upload.file)
        assertEquals("L2", hub.uploads.values.single { it.kind == "line_scheme" }.fields["line_id"])
        assertEquals(listOf("1"), db.query("SELECT is_synced FROM inspection_log WHERE id = 1"))
        // After the upload, local_uuid becomes "hub-" plus the hub's upload id, and is_synced
        // becomes 1.
        assertEquals(listOf("hub-$uploadId|1"), db.query("SELECT local_uuid || '|' || is_synced FROM joint_attachment_local"))

        // The delete reuses the upload's hub id; once it has been sent the stub no longer holds
        // that upload.
        val delete = db.enqueue("joint_attachment_local", "DELETE", JSONObject().put("hub_id", uploadId))
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals("SYNCED", db.status(delete))
        assertFalse(hub.uploads.containsKey(uploadId))
    }

    @Test
    fun anotherRunIsQueuedWhileRowsRemain() {
        session()
        val db = TenantDb(app, "acme")
        // One more row than a batch holds, so one run sends a full batch and leaves exactly one
        // row PENDING.
        repeat(LocalQueueDb.BATCH_LIMIT + 1) { db.enqueue("inspection_log", "INSERT", JSONObject().put("n", it)) }

        run()

        assertEquals(listOf("1"), db.query("SELECT COUNT(*) FROM sync_queue WHERE sync_status = 'PENDING'"))
        val flushes = workManager.getWorkInfosByTag(QueueFlushWorker::class.java.name).get()
        // The follow-up run is the one still ENQUEUED with no attempts; the test's own request has
        // already run.
        assertEquals(1, flushes.count { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0 })
    }

    /**
     * No TenantDb is created here, so the worker sends the pending rows in the snapshot file. Each
     * row's payload is itself a JSON string.
     */
    @Test
    fun withoutADatabaseTheSnapshotRowsAreSent() {
        session()
        val row = JSONObject().put("table_name", "inspection_log").put("operation", "INSERT")
            .put("payload", JSONObject().put("id", 7).put("weld", "W7").toString())
        File(app.filesDir, "nexus_sync_snapshot.json").writeText(JSONObject().put("pending", JSONArray().put(row)).toString())

        assertEquals(WorkInfo.State.SUCCEEDED, run(SwarmSyncWorker::class.java).state)

        assertEquals("W7", JSONObject(hub.rows.values.single()).getString("weld"))
    }

    @Test
    fun pullWritesTheInboxAfterTheStoredCursor() {
        session()
        val db = TenantDb(app, "acme")
        db.enqueue("inspection_log", "INSERT", JSONObject().put("weld", "W1"))

        run()
        val first = inbox()
        assertEquals("W1", first.getJSONArray("changes").getJSONObject(0).getJSONObject("data").getString("weld"))
        val cursor = first.getJSONObject("cursor")
        // The first pull returns the inserted row together with a cursor of ts and id.
        assertEquals(1, cursor.getInt("id"))

        db.use {
            // Storing that cursor as the table's last sync makes the next pull return no changes
            // and report the same cursor.
            it.execSQL(
                "INSERT INTO sync_meta (table_name, last_sync_ts, last_sync_id) VALUES (?, ?, ?)",
                arrayOf("inspection_log", cursor.getString("ts"), cursor.getInt("id")),
            )
        }
        run()
        assertEquals(0, inbox().getJSONArray("changes").length())
        assertEquals(cursor.toString(), inbox().getJSONObject("cursor").toString())
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestRetried() {
        // The stub rejects "expired". The worker must refresh with "r1", retry the insert and
        // store the new token pair.
        session(accessToken = "expired")
        val db = TenantDb(app, "acme")
        val row = db.enqueue("inspection_log", "INSERT", JSONObject().put("weld", "W1"))

        assertEquals(WorkInfo.State.SUCCEEDED, run().state)

        assertEquals("SYNCED", db.status(row))
        assertEquals(1, hub.rows.size)
        val stored = SyncSessionStore.load(app)!!
        assertEquals(hub.accessToken to hub.refreshToken, stored.accessToken to stored.refreshToken)
    }

    @Test
    fun aRefusedRefreshEndsTheRunAsFailureWithTheRowPending() {
        // The stub refuses a "revoked" refresh token, so both workers must end FAILED without
        // sending the row.
        session(accessToken = "expired", refreshToken = "revoked")
        val db = TenantDb(app, "acme")
        val row = db.enqueue("inspection_log", "INSERT", JSONObject().put("weld", "W1"))

        for (worker in listOf(QueueFlushWorker::class.java, SwarmSyncWorker::class.java)) {
            assertEquals(worker.name, WorkInfo.State.FAILED, run(worker).state)
        }

        assertEquals("PENDING", db.status(row))
        assertTrue(hub.rows.isEmpty())
    }

    @Test
    fun bothWorkersRetryWhileTheHubIsUnreachable() {
        val db = TenantDb(app, "acme")
        val row = db.enqueue("inspection_log", "INSERT", JSONObject().put("weld", "W1"))
        // Starting and stopping a stub yields a port where nothing listens; the row is queued
        // before the session is saved.
        session(port = HubStub.start(0, "a1", "r1").apply { stop() }.port())

        for (worker in listOf(QueueFlushWorker::class.java, SwarmSyncWorker::class.java)) {
            val info = run(worker)
            assertEquals(worker.name, WorkInfo.State.ENQUEUED, info.state)
            assertEquals(1, info.runAttemptCount)
        }
        // Each of the two runs counts one retry, so the row is PENDING with a count of 2 rather
        // than left SYNCING.
        assertEquals(listOf("PENDING|2"), db.query("SELECT sync_status || '|' || retry_count FROM sync_queue"))
    }
}
