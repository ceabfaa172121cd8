/*
 * Runs an Android side of a local mesh with no internet: it either opens a local-only Wi-Fi
 * hotspot and serves a small HTTP hub on the LAN, or joins another device's hotspot by SSID and
 * passphrase. On the host, each incoming HTTP request is parsed, checked against a shared LAN
 * token and forwarded to JavaScript as a "p2pRequest" event. Its worker thread then blocks until
 * JavaScript calls respond with the same id, or until six seconds pass. The started flag, server
 * socket, port, token and the pending map are shared between plugin calls, the accept thread and
 * the per-client threads. stopInternal tears all of this down and emits a "down" state event.
 */
package com.velbevia.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * P2P Mesh — membro Android do hub mínimo sem internet:
 * o hotspot Wi-Fi LOCAL_ONLY hospeda um hub HTTP na LAN;
 * o celular convidado entra via [joinHost].
 */
@CapacitorPlugin(name = "P2pMesh")
class P2pMeshPlugin : Plugin() {
    /**
     * Hotspot callbacks are delivered on the main looper through this handler, while the cached
     * pool runs the accept loop and one task per client.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Held so the hotspot stays up; stopInternal closes it and clears the field.
     */
    @Volatile
    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null
    @Volatile
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile
    private var joinedNetwork: Network? = null

    @Volatile
    private var server: ServerSocket? = null
    @Volatile
    private var httpPort: Int = 0
    /**
     * Set only once a server socket is bound, so a repeated host start reuses the running server.
     */
    private val started = AtomicBoolean(false)
    @Volatile
    private var lanToken = ""
    @Volatile
    private var advertiseHost = "192.168.49.1"

    /**
     * Requests waiting for a JavaScript answer, keyed by the random id sent in the "p2pRequest"
     * event and removed by respond, by the handler or by stopInternal.
     */
    private val pending = ConcurrentHashMap<String, PendingResponse>()

    /**
     * Written by respond on the plugin thread and read by the client thread after the latch opens;
     * when no answer is set, 200 with "{}" is sent.
     */
    private class PendingResponse(val latch: CountDownLatch) {
        @Volatile
        var status: Int = 200

        @Volatile
        var body: String = "{}"
    }

    @SuppressLint("MissingPermission")
    @PluginMethod
    fun startHost(call: PluginCall) {
        // A missing or blank token becomes a random 32-character hex string (a UUID with its
        // dashes removed), so startHost always passes a non-empty token.
        val token = call.getString("lanToken")?.trim().orEmpty()
            .ifEmpty { UUID.randomUUID().toString().replace("-", "") }
        startHotspotThenBind(token, call)
    }

    @SuppressLint("MissingPermission")
    @PluginMethod
    fun joinHost(call: PluginCall) {
        val ssid = call.getString("ssid")?.trim().orEmpty()
        val passphrase = call.getString("passphrase")?.trim().orEmpty()
        if (ssid.isEmpty() || passphrase.isEmpty()) {
            call.reject("ssid_and_passphrase_required")
            return
        }
        // WifiNetworkSpecifier exists only from API 29, so older devices are rejected here.
        if (Build.VERSION.SDK_INT < 29) {
            call.reject("wifi_specifier_requires_api_29")
            return
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(passphrase)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                joinedNetwork = network
                try {
                    // Binding the whole process routes later sockets over the joined hotspot; a
                    // failure here is ignored and the call still resolves as joined.
                    cm.bindProcessToNetwork(network)
                } catch (_: Exception) {
                }
                val out = JSObject()
                out.put("ok", true)
                out.put("joined", true)
                out.put("ssid", ssid)
                call.resolve(out)
            }

            override fun onUnavailable() {
                call.reject("wifi_join_unavailable")
            }
        }
        // An earlier join's callback is unregistered first, so only the latest is kept.
        networkCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        networkCallback = cb
        try {
            // A failure to request the network rejects the call, but the new callback stays stored
            // in networkCallback.
            cm.requestNetwork(request, cb)
        } catch (e: Exception) {
            call.reject(e.message ?: "wifi_join_failed")
        }
    }

    @PluginMethod
    fun stopMesh(call: PluginCall) {
        stopInternal()
        val out = JSObject()
        out.put("ok", true)
        out.put("stopped", true)
        call.resolve(out)
    }

    @PluginMethod
    fun respond(call: PluginCall) {
        val id = call.getString("id")?.trim().orEmpty()
        // Removing the entry makes the id single-use: a second respond, or one that arrives after
        // the six-second wait, finds nothing and is rejected.
        val response = pending.remove(id)
        if (response == null) {
            call.reject("unknown_request")
            return
        }
        response.status = call.getInt("status") ?: 200
        response.body = call.getString("body") ?: "{}"
        // Releases the client thread waiting in handleClient, which then writes this status and
        // body.
        response.latch.countDown()
        call.resolve()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val out = JSObject()
        out.put("ok", true)
        out.put("active", started.get())
        out.put("http_port", httpPort)
        out.put("lan_token", lanToken)
        out.put("host", advertiseHost)
        call.resolve(out)
    }

    override fun handleOnDestroy() {
        stopInternal()
        super.handleOnDestroy()
    }

    @SuppressLint("MissingPermission")
    private fun startHotspotThenBind(token: String, call: PluginCall) {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            wm.startLocalOnlyHotspot(
                object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                        hotspotReservation = reservation
                        @Suppress("DEPRECATION")
                        val cfg = reservation.wifiConfiguration
                        // The reported SSID comes with surrounding quotes, which are trimmed here,
                        // for example "\"Mesh\"" becomes "Mesh".
                        val ssid = cfg?.SSID?.trim('"').orEmpty()
                        @Suppress("DEPRECATION")
                        val passphrase = cfg?.preSharedKey.orEmpty()
                        // The HTTP server is bound before the payload is built, so hostPayload
                        // reads the final port and advertised host.
                        bindHttp(token)
                        val out = hostPayload(ssid, passphrase)
                        call.resolve(out)
                        notifyMeshEvent("up", out)
                    }

                    override fun onFailed(reason: Int) {
                        // A hotspot failure still starts the HTTP hub and resolves with hotspot
                        // false and the reason code, so the host can serve on whatever LAN it
                        // already has.
                        bindHttp(token)
                        val out = hostPayload("", "")
                        out.put("hotspot", false)
                        out.put("reason", reason)
                        call.resolve(out)
                        notifyMeshEvent("up", out)
                    }
                },
                mainHandler,
            )
        } catch (e: Exception) {
            // If starting the hotspot throws, the same fallback runs, carrying the exception
            // message instead of a reason.
            bindHttp(token)
            val out = hostPayload("", "")
            out.put("hotspot", false)
            out.put("error", e.message ?: "hotspot_failed")
            call.resolve(out)
            notifyMeshEvent("up", out)
        }
    }

    private fun hostPayload(ssid: String, passphrase: String): JSObject {
        val out = JSObject()
        out.put("ok", true)
        out.put("lan_token", lanToken)
        out.put("http_port", httpPort)
        out.put("host", advertiseHost)
        out.put("ssid", ssid)
        out.put("passphrase", passphrase)
        val urls = org.json.JSONArray()
        urls.put("http://$advertiseHost:$httpPort")
        out.put("urls", urls)
        // The hotspot flag is true only when an SSID was obtained; the failure paths then put
        // false again explicitly.
        out.put("hotspot", ssid.isNotEmpty())
        return out
    }

    private fun bindHttp(token: String) {
        // When already running, the existing socket is kept and only a non-empty token replaces
        // the current one.
        if (started.get()) {
            lanToken = token.ifEmpty { lanToken }
            return
        }
        lanToken = token
        var sock: ServerSocket? = null
        var port = 0
        // Tries ports 47890 through 47899 in order and keeps the first that binds; if all ten are
        // taken, error throws an IllegalStateException.
        for (p in 47890..47899) {
            try {
                sock = ServerSocket(p)
                port = p
                break
            } catch (_: Exception) {
                sock?.close()
                sock = null
            }
        }
        val bound = sock ?: error("lan_http_port_busy")
        server = bound
        httpPort = port
        // The advertised address is the first private IPv4 address found, or the fixed fallback
        // when none is up.
        advertiseHost = firstRfc1918() ?: "192.168.49.1"
        started.set(true)
        io.execute {
            // Closing the server in stopInternal makes accept throw; with started already false
            // the loop returns, otherwise it retries.
            while (started.get() && !bound.isClosed) {
                val accepted = try {
                    bound.accept()
                } catch (_: Exception) {
                    null
                }
                if (accepted == null) {
                    if (!started.get()) return@execute
                    continue
                }
                io.execute { handleClient(accepted) }
            }
        }
    }

    private fun handleClient(socket: Socket) {
        // Each blocking read on the client socket gives up after 8000 ms, and the resulting
        // exception takes the 500 path.
        socket.soTimeout = 8000
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val headerBytes = readUntilHeaders(input) ?: return
            val headerText = String(headerBytes, Charsets.ISO_8859_1)
            val lines = headerText.split("\r\n")
            if (lines.isEmpty()) return
            val request = lines[0].split(" ")
            if (request.size < 2) return
            val method = request[0].uppercase()
            val pathAndQuery = request[1].split("?", limit = 2)
            val path = pathAndQuery[0]
            val query = if (pathAndQuery.size > 1) pathAndQuery[1] else ""
            val headers = LinkedHashMap<String, String>()
            // Header names are lowercased for lookup, and a repeated header keeps its last value.
            for (i in 1 until lines.size) {
                val line = lines[i]
                val colon = line.indexOf(':')
                if (colon > 0) {
                    val k = line.substring(0, colon).trim().lowercase()
                    val v = line.substring(colon + 1).trim()
                    headers[k] = v
                }
            }
            val len = headers["content-length"]?.toIntOrNull() ?: 0
            // The body is read up to Content-Length, capped at 2,000,000 bytes; a missing or
            // non-numeric length means an empty body.
            val bodyBytes = if (len > 0) input.readNBytesCompat(len.coerceAtMost(2_000_000)) else ByteArray(0)
            val body = String(bodyBytes, Charsets.UTF_8)
            val token = headers["x-nexus-lan-token"].orEmpty()
            // Every method except OPTIONS must carry the current token in X-Nexus-Lan-Token, so
            // browser preflights pass without it and get a 204.
            if (method != "OPTIONS" && lanToken.isNotEmpty() && token != lanToken) {
                writeHttp(socket, 403, """{"ok":false,"rejected":true,"error":"bad_token"}""")
                return
            }
            if (method == "OPTIONS") {
                writeHttp(socket, 204, "")
                return
            }
            val id = UUID.randomUUID().toString()
            val latch = CountDownLatch(1)
            val slot = PendingResponse(latch)
            pending[id] = slot
            val ev = JSObject()
            ev.put("id", id)
            ev.put("method", method)
            ev.put("path", path)
            ev.put("query", query)
            ev.put("body", body)
            notifyListeners("p2pRequest", ev)
            // Waits at most six seconds for respond; stopInternal also opens the latch, and then
            // the default 200 with "{}" is written.
            val ok = latch.await(6, TimeUnit.SECONDS)
            pending.remove(id)
            if (!ok) {
                writeHttp(socket, 504, """{"ok":false,"error":"handler_timeout"}""")
                return
            }
            writeHttp(socket, slot.status, slot.body)
        } catch (_: Exception) {
            try {
                writeHttp(socket, 500, """{"ok":false,"error":"handler_failed"}""")
            } catch (_: Exception) {
            }
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Statuses not listed, such as 500, get the reason text "Error".
     */
    private fun writeHttp(socket: Socket, status: Int, body: String) {
        val statusText = when (status) {
            200 -> "OK"
            202 -> "Accepted"
            204 -> "No Content"
            403 -> "Forbidden"
            404 -> "Not Found"
            504 -> "Gateway Timeout"
            else -> "Error"
        }
        // Content-Length counts UTF-8 bytes, not characters, so a body of "é" gives
        // Content-Length: 2.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val header =
            "HTTP/1.1 $status $statusText\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: Content-Type, Authorization, X-Nexus-Lan-Token\r\n" +
                "Connection: close\r\n\r\n"
        val out = BufferedOutputStream(socket.getOutputStream())
        out.write(header.toByteArray(Charsets.ISO_8859_1))
        // A 204 never carries a body, even if one was passed.
        if (bytes.isNotEmpty() && status != 204) out.write(bytes)
        out.flush()
    }

    // Reads until the blank line (CRLF CRLF) that ends the headers, at most 64000 bytes.
    private fun readUntilHeaders(input: BufferedInputStream): ByteArray? {
        val buf = ArrayList<Byte>(512)
        var prev = 0
        repeat(64000) {
            val b = input.read()
            // At end of stream, whatever was read is returned, or null if nothing was, which makes
            // handleClient return without replying.
            if (b < 0) return buf.toByteArray().takeIf { buf.isNotEmpty() }
            buf.add(b.toByte())
            // On each LF that follows a CR, the two bytes before that CR are checked for another
            // CRLF, which marks the end of the header block.
            if (prev == '\r'.code && b == '\n'.code) {
                if (buf.size >= 4 &&
                    buf[buf.size - 4] == '\r'.code.toByte() &&
                    buf[buf.size - 3] == '\n'.code.toByte()
                ) {
                    return buf.toByteArray()
                }
            }
            prev = b
        }
        // After 64000 bytes without a blank line, the bytes read so far are treated as the
        // headers.
        return buf.toByteArray()
    }

    private fun firstRfc1918(): String? {
        return try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val ip = addr.hostAddress ?: continue
                        if (ip.startsWith("192.168.") || ip.startsWith("10.") ||
                            (ip.startsWith("172.") && ip.split('.')[1].toInt() in 16..31)) {
                            return ip
                        }
                    }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun notifyMeshEvent(kind: String, payload: JSObject) {
        val ev = JSObject()
        ev.put("kind", kind)
        // The payload is nested as a JSONObject built from its JSON text.
        ev.put("payload", org.json.JSONObject(payload.toString()))
        notifyListeners("p2pState", ev)
    }

    private fun stopInternal() {
        // Cleared before the server is closed, so the accept loop sees it as stopped and exits
        // instead of retrying.
        started.set(false)
        try {
            server?.close()
        } catch (_: Exception) {
        }
        server = null
        httpPort = 0
        try {
            hotspotReservation?.close()
        } catch (_: Exception) {
        }
        hotspotReservation = null

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        networkCallback = null
        try {
            // Passing null undoes the process binding made in joinHost, so traffic returns to the
            // default network.
            cm.bindProcessToNetwork(null)
        } catch (_: Exception) {
        }
        joinedNetwork = null
        // Opening every latch releases client threads still waiting, so they answer at once
        // instead of waiting out the six seconds.
        for (p in pending.values) p.latch.countDown()
        pending.clear()
        val out = JSObject()
        out.put("ok", true)
        // A "down" state event is sent on every stop, even when nothing was running.
        notifyMeshEvent("down", out)
    }
}

/**
 * Reads until n bytes arrive or the stream ends, returning a shorter copy on early end; with n 10
 * and only 6 bytes left, a 6-byte array comes back.
 */
private fun BufferedInputStream.readNBytesCompat(n: Int): ByteArray {
    val out = ByteArray(n)
    var off = 0
    while (off < n) {
        val r = read(out, off, n - off)
        if (r < 0) break
        off += r
    }
    if (off == n) return out
    return out.copyOf(off)
}
