package com.velbevia.mobile

import android.net.ConnectivityManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class P2pMeshTest : AppTest() {
    /**
     * Pinned to HTTP/1.1 so a plain http request goes out without the HTTP/2 upgrade headers the
     * default client version adds.
     */
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    private lateinit var activity: MainActivity
    private lateinit var web: WebSide

    /** Launches the app, listens for the event, and starts the mesh host; returns the listener's callback id. */
    private fun startHost(event: String, lanToken: String? = "tok"): Pair<String, JSONObject> {
        // The listener is posted before startHost, so an event emitted while the host starts
        // already has a listener to reach.
        activity = launch()
        web = WebSide(activity)
        val listener = web.send("P2pMesh", "addListener", JSONObject().put("eventName", event))
        // `putOpt` omits a null token entirely, so `lanToken = null` sends no key at all.
        val host = web.call("P2pMesh", "startHost", JSONObject().putOpt("lanToken", lanToken)).getJSONObject("data")
        return listener to host
    }

    /**
     * Returns a future because the hub replies only after the web side answers. A test must first
     * pump the looper through await; calling get() before that would wait without the answer ever
     * being processed. The default token "tok" matches startHost's default.
     */
    private fun request(method: String = "GET", path: String = "/", token: String? = "tok", body: String = ""):
        CompletableFuture<HttpResponse<String>> =
        http.sendAsync(
            HttpRequest.newBuilder(URI("http://127.0.0.1:47890$path")).apply { token?.let { header("X-Nexus-Lan-Token", it) } }
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )

    /**
     * Successful plugin answers carry their result under "data"; failures carry it under "error".
     */
    private fun data(answer: JSONObject) = answer.getJSONObject("data")

    @Test
    fun startHostBringsUpTheHotspotAndTheHttpHub() {
        // The padded " tok " checks that the token is trimmed before use: the host reports "tok".
        val (state, host) = startHost("p2pState", lanToken = " tok ")

        assertTrue(host.getBoolean("hotspot"))
        assertTrue(host.getString("ssid").isNotBlank())
        // Eight characters is the WPA2 minimum for a passphrase.
        assertTrue(host.getString("passphrase").length >= 8)
        assertEquals("tok", host.getString("lan_token"))
        assertEquals(47890, host.getInt("http_port"))
        assertEquals("http://${host.getString("host")}:47890", host.getJSONArray("urls").getString(0))
        val up = data(web.await(state))
        assertEquals("up", up.getString("kind"))
        assertEquals(47890, up.getJSONObject("payload").getInt("http_port"))
    }

    @Test
    fun aLanRequestIsAnsweredByTheWebSide() {
        val (requests, _) = startHost("p2pRequest")
        // The query is expected to be split from the path ("since=5"), with the body passed
        // through unchanged.
        val reply = request("POST", "/api/rows?since=5", body = """{"a":1}""")

        val event = data(web.await(requests))
        assertEquals(listOf("POST", "/api/rows", "since=5", """{"a":1}"""), listOf("method", "path", "query", "body").map(event::getString))
        // The status and body given to respond become the HTTP reply's status and body.
        web.call("P2pMesh", "respond", JSONObject().put("id", event.getString("id")).put("status", 202).put("body", """{"saved":1}"""))

        val response = reply.get(10, TimeUnit.SECONDS)
        assertEquals(202, response.statusCode())
        assertEquals("""{"saved":1}""", response.body())
    }

    @Test
    fun wrongTokenOptionsUnansweredAndUnknownResponses() {
        val (requests, _) = startHost("p2pRequest")

        // A wrong token is expected to get 403, while OPTIONS gets 204 even with no token header.
        assertEquals(403, request(token = "bad").get(10, TimeUnit.SECONDS).statusCode())
        assertEquals(204, request("OPTIONS", token = null).get(10, TimeUnit.SECONDS).statusCode())
        // This request is left unanswered; the hub must give up with 504 within the 10 s wait. A
        // respond that arrives later finds no pending request and gets "unknown_request".
        val unanswered = request()
        val id = data(web.await(requests)).getString("id")
        assertEquals(504, unanswered.get(10, TimeUnit.SECONDS).statusCode())
        val late = web.call("P2pMesh", "respond", JSONObject().put("id", id))
        assertEquals("unknown_request", late.getJSONObject("error").getString("message"))
    }

    @Test
    fun headersAreReadCaseInsensitivelyAndTheBodyByContentLength() {
        val (requests, _) = startHost("p2pRequest")
        // A raw socket is used so the lowercase method and oddly cased header names reach the hub
        // unchanged. "put" is expected back as "PUT", the headers still match, and exactly the 5
        // body bytes given by Content-Length are read.
        Socket("127.0.0.1", 47890).use {
            it.getOutputStream().write("put /x/y?a=1&b=2 HTTP/1.1\r\nx-NEXUS-lan-TOKEN: tok\r\nCONTENT-length: 5\r\n\r\nhello".toByteArray())
            val event = data(web.await(requests))
            assertEquals(listOf("PUT", "/x/y", "a=1&b=2", "hello"), listOf("method", "path", "query", "body").map(event::getString))
            web.call("P2pMesh", "respond", JSONObject().put("id", event.getString("id")))
        }
    }

    @Test
    fun theHubTakesTheNextFreePort() {
        // The test holds port 47890 itself, so the hub must report the next port, 47891.
        ServerSocket(47890).use {
            assertEquals(47891, startHost("p2pState").second.getInt("http_port"))
        }
    }

    @Test
    fun joinHostResolvesOnceTheRequestedWifiIsAvailable() {
        activity = launch()
        web = WebSide(activity)
        // No passphrase is given, so the call fails before any network request is made.
        val missing = web.call("P2pMesh", "joinHost", JSONObject().put("ssid", "DIRECT-1"))
        assertEquals("ssid_and_passphrase_required", missing.getJSONObject("error").getString("message"))

        val join = web.send("P2pMesh", "joinHost", JSONObject().put("ssid", "DIRECT-1").put("passphrase", "secret123"))
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val cm = shadowOf(connectivity)
        // The callback is registered asynchronously after the send, so the test polls up to 1000
        // times, 10 ms apart. Matching on the class name prefix also catches nested or anonymous
        // classes of P2pMeshPlugin; `firstNotNullOf` throws if none ever appears.
        val callback = (1..1000).firstNotNullOf {
            Thread.sleep(10)
            cm.networkCallbacks.firstOrNull { it.javaClass.name.startsWith(P2pMeshPlugin::class.java.name) }
        }
        // A fake network with id 7 is handed to onAvailable, as the system would do once the
        // requested Wi-Fi is up.
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)

        val joined = data(web.await(join))
        assertTrue(joined.getBoolean("joined"))
        assertEquals("DIRECT-1", joined.getString("ssid"))
        // The process is expected to be bound to that network, so its sockets route over the
        // joined Wi-Fi.
        assertEquals(network, connectivity.boundNetworkForProcess)
    }

    @Test
    fun statusReportsTheRunningHub() {
        // No lanToken is passed, so status must report a generated token of 32 lowercase hex
        // characters, the same one startHost returned.
        val (_, host) = startHost("p2pState", lanToken = null)

        val status = data(web.call("P2pMesh", "status"))
        assertTrue(status.getBoolean("active"))
        assertEquals(47890, status.getInt("http_port"))
        assertTrue(status.getString("lan_token").matches(Regex("[0-9a-f]{32}")))
        assertEquals(host.getString("lan_token"), status.getString("lan_token"))
        assertEquals(host.getString("host"), status.getString("host"))
    }

    @Test
    fun stopMeshClosesTheHubWakesWaitingRequestsAndTellsTheWebSide() {
        val (state, _) = startHost("p2pState")
        // This second listener is added after start, so its first event is the request made below.
        val requests = web.send("P2pMesh", "addListener", JSONObject().put("eventName", "p2pRequest"))
        assertEquals("up", data(web.await(state)).getString("kind"))
        val waiting = request()
        // Awaiting the event ensures the hub holds the request as pending before the mesh is
        // stopped.
        web.await(requests)

        assertTrue(data(web.call("P2pMesh", "stopMesh")).getBoolean("stopped"))

        assertEquals("down", data(web.await(state)).getString("kind"))
        // The pending request is expected to be released with 200 when the mesh stops, well within
        // 3 s.
        assertEquals(200, waiting.get(3, TimeUnit.SECONDS).statusCode())
        // A refused connection shows the hub's listening socket has been closed.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 47890).close() }
        assertFalse(data(web.call("P2pMesh", "status")).getBoolean("active"))
    }
}
