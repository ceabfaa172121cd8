/*
 * Checks how HubRestClient.dispatch turns hub HTTP statuses into ItemResult values. MockWebServer
 * serves queued statuses in order, and a HubStub answers a real DELETE.
 */
package com.velbevia.mobile.sync

import com.velbevia.mobile.AppTest
import hub.HubStub
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class HubRestClientTest : AppTest() {

    private fun client(url: String) = HubRestClient(app, SyncSessionStore.Session(url, "a1", "r1", "acme", "c1"))

    private fun insert() = LocalQueueDb.QueueRow(1, "inspection_log", "INSERT", """{"weld":"W1"}""", 0)

    @Test
    fun statusesMapToItemResults() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(409))
            server.enqueue(MockResponse().setResponseCode(503))
            server.enqueue(MockResponse().setResponseCode(422).setBody("""{"detail":"weld missing"}"""))
            val rest = client(server.url("/").toString())

            assertSame(HubRestClient.ItemResult.Stale, rest.dispatch(insert()))
            assertEquals(HubRestClient.ItemResult.Transient("HTTP 503"), rest.dispatch(insert()))
            assertEquals(HubRestClient.ItemResult.Fail("weld missing"), rest.dispatch(insert()))
        }
        val hub = HubStub.start(0, "a1", "r1")
        try {
            // This deletes an attachment with hub_id 99, which the stub never stored; the result
            // is expected to be Ok, and only its class is compared.
            val unknown = LocalQueueDb.QueueRow(2, "joint_attachment_local", "DELETE", JSONObject().put("hub_id", 99).toString(), 0)
            assertEquals(HubRestClient.ItemResult.Ok::class, client("http://127.0.0.1:${hub.port()}").dispatch(unknown)::class)
        } finally {
            hub.stop()
        }
    }
}
