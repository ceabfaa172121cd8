/*
 * Exercises the SyncBridge plugin and SyncSessionStore. persistSession, schedule and clearSession
 * go through the web side, and the results are read back from the store and from WorkManager.
 * clearSession is also checked against a local HubStub with a queued tenant row. The store's save,
 * load and updateTokens rules are tested directly.
 */
package com.velbevia.mobile

import androidx.work.NetworkType
import androidx.work.WorkInfo
import com.velbevia.mobile.sync.QueueFlushEngine
import com.velbevia.mobile.sync.QueueFlushOutcome
import com.velbevia.mobile.sync.QueueFlushWorker
import com.velbevia.mobile.sync.SyncSessionStore
import com.velbevia.mobile.sync.TenantDb
import hub.HubStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncBridgeTest : AppTest() {

    @Test
    fun persistSessionStoresTheSessionWithATrimmedUrl() {
        WebSide(launch()).call(
            "SyncBridge", "persistSession",
            JSONObject().put("serverUrl", "  https://hub.example/ ").put("accessToken", "a1")
                .put("refreshToken", "r1").put("companyId", "acme").put("clientId", "c1"),
        )

        // The surrounding spaces and the trailing slash are both expected to be removed from the
        // server URL.
        assertEquals(
            SyncSessionStore.Session("https://hub.example", "a1", "r1", "acme", "c1"),
            SyncSessionStore.load(app),
        )
    }

    @Test
    fun scheduleEnqueuesAFlushOnTheNetworkWithoutLosingOneAlreadyQueued() {
        val web = WebSide(launch())

        // Two schedule calls must leave two flush works. APPEND_OR_REPLACE chains the second after
        // the first instead of replacing it.
        assertTrue(web.call("SyncBridge", "schedule").getJSONObject("data").getBoolean("enqueued"))
        web.call("SyncBridge", "schedule")

        val flushes = workManager.getWorkInfosByTag(QueueFlushWorker::class.java.name).get()
        assertEquals(2, flushes.size)
        for (work in flushes) {
            assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
            // The first work waits ENQUEUED for the network, and the appended one is expected to
            // be BLOCKED behind it.
            assertTrue(work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.BLOCKED)
        }
    }

    @Test
    fun clearSessionLeavesNothingForTheNextFlushToSend() {
        val hub = HubStub.start(0, "a1", "r1")
        try {
            val web = WebSide(launch())
            web.call(
                "SyncBridge", "persistSession",
                JSONObject().put("serverUrl", "http://127.0.0.1:${hub.port()}").put("accessToken", "a1")
                    .put("companyId", "acme"),
            )
            // The row is queued in the tenant database for "acme", the same companyId as the
            // session.
            val db = TenantDb(app, "acme")
            val row = db.enqueue("inspection_log", "INSERT", JSONObject().put("id", 1))

            web.call("SyncBridge", "clearSession")

            assertNull(SyncSessionStore.load(app))
            // With no session, the engine is expected to report SUCCESS while sending nothing and
            // leaving the row PENDING.
            assertEquals(QueueFlushOutcome.SUCCESS, QueueFlushEngine.run(app))
            assertTrue(hub.rows.isEmpty())
            assertEquals("PENDING", db.status(row))
        } finally {
            hub.stop()
        }
    }

    @Test
    fun sessionStoreRules() {
        assertNull(SyncSessionStore.load(app))
        SyncSessionStore.updateTokens(app, "a2", "r2")
        // updateTokens saves nothing when no session is stored.
        assertNull("tokens without a stored session are dropped", SyncSessionStore.load(app))

        SyncSessionStore.save(app, SyncSessionStore.Session("https://hub", "a1", "r1", "acme", "c1"))
        // A blank refresh token keeps the stored "r1", while the access token is replaced.
        SyncSessionStore.updateTokens(app, "a2", " ")
        assertEquals(SyncSessionStore.Session("https://hub", "a2", "r1", "acme", "c1"), SyncSessionStore.load(app))

        // A session with a URL but no tokens loads but is not usable; one with an access token but
        // no URL is not usable either.
        SyncSessionStore.save(app, SyncSessionStore.Session("https://hub", "", "", "", ""))
        assertFalse(SyncSessionStore.load(app)!!.isUsable)
        SyncSessionStore.save(app, SyncSessionStore.Session("", "a1", "", "", ""))
        assertFalse(SyncSessionStore.load(app)!!.isUsable)
        // A blank URL with no access token is expected to load as null, even though a refresh
        // token and company are set.
        SyncSessionStore.save(app, SyncSessionStore.Session(" ", "", "r1", "acme", ""))
        assertNull(SyncSessionStore.load(app))
    }
}
