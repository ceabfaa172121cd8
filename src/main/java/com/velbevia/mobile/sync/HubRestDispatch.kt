/*
 * Maps a queued local change to an HTTP method and hub API path by fixed-priority checks, and
 * extracts the ids that routing needs from a row payload. Callers feed the payload helpers'
 * results into resolve, which returns null when nothing matches.
 */
package com.velbevia.mobile.sync

/**
 * Explicit sync dispatch with no catch-all fan-out.
 * Unmapped entities resolve to null instead of being sent as POST /api/v2/inspection/row.
 */
object HubRestDispatch {

    fun resolve(
        tableName: String,
        operation: String,
        cloudOp: String,
        rowId: Long,
        hubId: Long,
        hasUpdateKey: Boolean = rowId > 0,
    ): DispatchedRequest? {
        val table = tableName.trim()
        // A blank cloudOp falls back to operation, while action keeps the uppercase form for the
        // table checks.
        val op = cloudOp.trim().lowercase().ifEmpty { operation.trim().lowercase() }
        val action = operation.trim().uppercase()

        // This is checked first, so contractors rows always POST, whatever their operation.
        if (table == "contractors") {
            return DispatchedRequest("POST", "/api/v2/contractors")
        }

        // Any table qualifies here, and with hasUpdateKey true and rowId 0 the path ends in
        // /row/0.
        if (op == "update" && (rowId > 0 || hasUpdateKey)) {
            return DispatchedRequest("PUT", "/api/v2/inspection/row/$rowId")
        }
        if ((op == "insert" || op == "create") && table == "inspection_log") {
            return DispatchedRequest("POST", "/api/v2/inspection/row")
        }
        if (op == "attachment_delete" || (action == "DELETE" && table.contains("attach", ignoreCase = true))) {
            // SKIP, unlike null, marks a recognised attachment delete that has no hub id.
            if (hubId <= 0) return DispatchedRequest("SKIP", "")
            return DispatchedRequest("DELETE", "/api/v2/inspection/attachments/$hubId")
        }
        if (op == "attachment") return DispatchedRequest("POST", "/api/v2/inspection/attachments")
        if (op == "line_scheme") return DispatchedRequest("POST", "/api/v2/inspection/lines/scheme")
        // This is reached only when cloudOp matched no case above.
        if (table == "inspection_log" && action == "INSERT") {
            return DispatchedRequest("POST", "/api/v2/inspection/row")
        }
        if (table == "inspection_log" && action == "UPDATE") {
            return DispatchedRequest("PUT", "/api/v2/inspection/row/$rowId")
        }

        // Unmapped entity — no request
        return null
    }

    fun payloadRowId(payload: Map<String, Any?>): Long = firstPositiveLong(payload, "id", "row_id")

    fun payloadHubId(payload: Map<String, Any?>): Long =
        firstPositiveLong(payload, "hub_id", "attachment_id", "id")

    /**
     * Unlike resolve, this keeps the original letter case.
     */
    fun cloudOp(payload: Map<String, Any?>, operation: String): String =
        (payload["_cloud_op"]?.toString()?.trim().orEmpty().ifBlank { operation.trim() })

    fun hasUpdateKey(payload: Map<String, Any?>): Boolean {
        if (payloadRowId(payload) > 0) return true
        val joint = payload["joint_id"]?.toString()
        return !joint.isNullOrBlank()
    }

    /**
     * Null, zero, negative or unparsable values fall through to the next key, so {"id": "x",
     * "row_id": 7} gives 7 and a Double 3.9 gives 3.
     */
    private fun firstPositiveLong(payload: Map<String, Any?>, vararg keys: String): Long {
        for (key in keys) {
            val value = payload[key] ?: continue
            val n = when (value) {
                is Number -> value.toLong()
                else -> value.toString().toLongOrNull() ?: 0L
            }
            if (n > 0) return n
        }
        return 0L
    }
}
