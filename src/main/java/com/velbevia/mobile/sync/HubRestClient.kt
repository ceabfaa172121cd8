/*
 * Sends queued local changes to a hub server over HTTP and pulls remote changes back, turning each
 * response into an ItemResult the caller can act on. dispatch reads a queue row and asks
 * HubRestDispatch for a method and path. It then sends either a JSON body through jsonCall or a
 * file upload through postMultipart, and both paths build their requests with requestBuilder and
 * finish in execute. execute maps status codes to results, and on a first 401 it calls
 * refreshAccessToken and resends the request once. The session field is shared state: a successful
 * refresh replaces it, so every later request from this client carries the new tokens.
 */
package com.velbevia.mobile.sync

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HubRestClient(
    private val context: Context,
    private var session: SyncSessionStore.Session,
) {
    /**
     * Ok carries the parsed body, or null when the body is empty or is not a JSON object.
     * Transient covers network errors and 5xx answers, Fail covers other non-success statuses and
     * local problems, Stale covers 409, and AuthDead means a 401 that a refresh could not clear.
     */
    sealed class ItemResult {
        data class Ok(val body: JSONObject?) : ItemResult()
        data class Transient(val reason: String) : ItemResult()
        data class Fail(val reason: String) : ItemResult()
        object Stale : ItemResult()
        object AuthDead : ItemResult()
    }

    /**
     * File uploads can be slow, so the read and write limits are four times the connect limit.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun dispatch(row: LocalQueueDb.QueueRow): ItemResult {
        val payload = row.payloadObject()
        val payloadMap = row.payloadMap()
        val op = HubRestDispatch.cloudOp(payloadMap, row.operation)
        val payloadId = HubRestDispatch.payloadRowId(payloadMap)
        val hubId = HubRestDispatch.payloadHubId(payloadMap)
        // A null route means the row's table and operation are not known, so the row fails
        // permanently with "unknown_op" instead of being retried.
        val route = HubRestDispatch.resolve(
            row.tableName,
            row.operation,
            op,
            payloadId,
            hubId,
            HubRestDispatch.hasUpdateKey(payloadMap),
        ) ?: return ItemResult.Fail("unknown_op")

        // A "SKIP" route counts as success without any network call.
        if (route.method == "SKIP") return ItemResult.Ok(null)

        // Contractor rows send only a body rebuilt from selected payload fields, never the whole
        // payload.
        if (row.tableName == "contractors") {
            val body = JSONObject()
                .put("name", payload.optString("name"))
                .put("", payload.optString(""))
            return jsonCall(route.method, route.path, body)
        }

        // "attachment" and "line_scheme" in any letter case go as multipart uploads. Everything
        // else goes as JSON, and DELETE requests carry no body.
        val opLower = op.lowercase()
        return when (opLower) {
            "attachment", "line_scheme" -> postMultipart(route.path, payload, opLower)
            else -> jsonCall(route.method, route.path, if (route.method == "DELETE") null else payload)
        }
    }

    /**
     * The since filter is added only when since is non-blank, not "0" and not starting with
     * "1970", so an empty or epoch cursor asks for an unfiltered page. since_id is sent only
     * together with since. For example, since "" gives "/api/v1/sync/pull?limit=200".
     */
    fun pullDelta(since: String, sinceId: Int): JSONObject? {
        val q = buildString {
            append("/api/v1/sync/pull?limit=200")
            if (since.isNotBlank() && !since.startsWith("1970") && since != "0") {
                append("&since=").append(URLEncoder.encode(since, "UTF-8"))
                append("&since_id=").append(sinceId)
            }
        }
        // Unlike dispatch, this method throws: AuthDead becomes AuthDeadException and Transient
        // becomes IOException. Fail and Stale give null, as does an Ok with an empty body.
        return when (val r = jsonCall("GET", q, null)) {
            is ItemResult.Ok -> r.body
            is ItemResult.AuthDead -> throw AuthDeadException()
            is ItemResult.Transient -> throw IOException(r.reason)
            else -> null
        }
    }

    /**
     * Because this extends IOException, handlers that catch IOException also catch it, and a type
     * check tells an expired session apart from a network failure.
     */
    class AuthDeadException : IOException("session expired")

    private fun postMultipart(path: String, payload: JSONObject, op: String): ItemResult {
        val spatial = payload.optJSONObject("spatial") ?: JSONObject()
        val filePath = payload.optString("file_path", payload.optString("path", ""))
        /**
         * A missing or unresolvable file is a permanent Fail, so it is not retried.
         */
        val file = resolvePhotoFile(filePath) ?: return ItemResult.Fail("missing_photo")
        if (!file.isFile) return ItemResult.Fail("missing_photo")

        val fmt = payload.optString("format", "jpeg")
        /**
         * For example, "PNG" gives image/png, "webp" gives image/webp, and an absent format gives
         * image/jpeg.
         */
        val mime = when (fmt.lowercase()) {
            "png" -> "image/png"
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "image/${fmt.lowercase()}"
        }
        /**
         * The upload name tries display_name, then fileName, then the file's own name. "photo.jpg"
         * is used only if that name is blank.
         */
        val fileName = payload.optString(
            "display_name",
            payload.optString("fileName", file.name.ifBlank { "photo.jpg" }),
        )
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            addFormDataPart("file", fileName.ifBlank { file.name }, file.asRequestBody(mime.toMediaType()))
            // For these location fields, the spatial sub-object wins over the top-level payload.
            addFormDataPart("organization", spatial.optString("organization", payload.optString("organization")))
            addFormDataPart("object_name", spatial.optString("object_name", payload.optString("object_name")))
            addFormDataPart("project_name", spatial.optString("project_name", payload.optString("project_name")))
            addFormDataPart("line_id", spatial.optString("line_id", payload.optString("line_id")))
            // Joint-level fields are sent only for attachments; line_scheme uploads stop at
            // line_id.
            if (op == "attachment") {
                addFormDataPart("joint_id", spatial.optString("joint_id", payload.optString("joint_id")))
                // Here the precedence is reversed: a top-level ndtMethod wins over spatial
                // ndt_method.
                addFormDataPart(
                    "ndt_method",
                    payload.optString(
                        "ndtMethod",
                        spatial.optString("ndt_method", payload.optString("ndt_method")),
                    ),
                )
                addFormDataPart("scope_kind", payload.optString("scopeKind", "joint"))
                val loc = payload.optString("location_text", payload.optString("locationText"))
                // location_text is left out rather than sent empty.
                if (loc.isNotBlank()) addFormDataPart("location_text", loc)
            }
        }.build()

        val req = requestBuilder(path).post(body).build()
        return execute(req)
    }

    /**
     * Any method other than GET, DELETE or PUT is sent as POST, and a null body on PUT or POST is
     * sent as "{}".
     */
    private fun jsonCall(method: String, path: String, body: JSONObject?): ItemResult {
        val req = requestBuilder(path).apply {
            when (method.uppercase()) {
                "GET" -> get()
                "DELETE" -> delete()
                "PUT" -> put((body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                else -> post((body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
        }.build()
        return execute(req)
    }

    private fun requestBuilder(path: String): Request.Builder {
        val base = session.serverUrl.trimEnd('/')
        // A slash is added on one side only, so base "srv/" with path "api/x" gives "srv/api/x".
        val url = base + if (path.startsWith("/")) path else "/$path"
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("Accept", "application/json")
    }

    /**
     * The retried flag limits each request to one refresh attempt, which stops an endless 401
     * loop.
     */
    private fun execute(req: Request, retried: Boolean = false): ItemResult {
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            // A network exception becomes Transient, so the row stays eligible for another try.
            return ItemResult.Transient(e.message ?: "network")
        }
        return resp.use {
            // A failed body read counts as an empty body, so the result rests on the status code
            // alone.
            val bodyStr = try { it.body?.string().orEmpty() } catch (_: Exception) { "" }
            val json = parseJson(bodyStr)
            when {
                // On the first 401, refresh the token and retry the request once
                it.code == 401 && !retried -> {
                    if (refreshAccessToken()) {
                        // The copy keeps the original method and body and swaps in the token that
                        // refreshAccessToken just stored in session. A second 401 then yields
                        // AuthDead.
                        val retry = req.newBuilder()
                            .header("Authorization", "Bearer ${session.accessToken}")
                            .build()
                        execute(retry, retried = true)
                    } else ItemResult.AuthDead
                }
                it.code == 401 -> ItemResult.AuthDead
                it.code == 409 -> ItemResult.Stale
                // Deleting something the server no longer has counts as success.
                it.code == 404 && req.method == "DELETE" -> ItemResult.Ok(json)
                it.code in 500..599 -> ItemResult.Transient("HTTP ${it.code}")
                // org.json's optString returns "" for a missing key, so when JSON was parsed
                // without "detail", the error text, possibly empty, is used. The "HTTP code" text
                // appears only when the body did not parse.
                !it.isSuccessful -> ItemResult.Fail(json?.opt("detail")?.toString() ?: json?.optString("error") ?: "HTTP ${it.code}")
                else -> ItemResult.Ok(json)
            }
        }
    }

    /**
     * The refresh token goes both in the JSON body and as the Bearer header. Any failure returns
     * false and leaves session unchanged.
     */
    private fun refreshAccessToken(): Boolean {
        val refresh = session.refreshToken
        if (refresh.isBlank()) return false
        val base = session.serverUrl.trimEnd('/')
        val url = "$base/api/v2/auth/refresh"
        val body = JSONObject().put("refresh_token", refresh)
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $refresh")
            .header("Accept", "application/json")
            .post(body)
            .build()
        val resp = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed: ${e.message}")
            return false
        }
        resp.use {
            if (!it.isSuccessful) return false
            val json = parseJson(it.body?.string().orEmpty()) ?: return false
            val newAccess = json.optString("access_token")
            if (newAccess.isBlank()) return false
            // If the response has no refresh_token, the old one is kept.
            val newRefresh = json.optString("refresh_token", refresh)
            session = session.copy(accessToken = newAccess, refreshToken = newRefresh.ifBlank { refresh })
            // The tokens are also saved through SyncSessionStore, outside this client's in-memory
            // session.
            SyncSessionStore.updateTokens(context, newAccess, newRefresh)
            return true
        }
    }

    private fun resolvePhotoFile(path: String): File? {
        // blob: and data: references do not point to files on disk, so they are rejected at once.
        if (path.isBlank() || path.startsWith("blob:") || path.startsWith("data:")) return null
        var f = File(path)
        if (f.isFile) return f
        // The fallbacks look under filesDir, first with leading slashes stripped and then with the
        // path as given. For example, a missing "/photos/a.jpg" resolves to filesDir/photos/a.jpg.
        val trimmed = path.trimStart('/')
        f = File(context.filesDir, trimmed)
        if (f.isFile) return f
        f = File(context.filesDir, path)
        if (f.isFile) return f
        return null
    }

    private fun parseJson(text: String): JSONObject? {
        // Blank text, malformed JSON or a top-level array all give null.
        if (text.isBlank()) return null
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "NexusHubRest"
    }
}
