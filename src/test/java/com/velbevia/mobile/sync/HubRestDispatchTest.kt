/*
 * Pure unit tests of HubRestDispatch, with no Android runtime. resolve turns a table, an
 * operation, a cloud op and ids into a method and path. It returns null when there is no route and
 * SKIP when nothing should be sent. The helpers read row ids, hub ids, the cloud op and the
 * update-key flag from a payload map.
 */
package com.velbevia.mobile.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HubRestDispatchTest {

    /**
     * By default there is no cloud op and both ids are 0.
     */
    private fun route(table: String, operation: String, cloudOp: String = "", rowId: Long = 0, hubId: Long = 0) =
        HubRestDispatch.resolve(table, operation, cloudOp, rowId, hubId)

    @Test
    fun routes() {
        // A cloud op of "update" decides the route: contractors still POST to the collection even
        // though the operation is DELETE, and the row id is unused.
        assertEquals(DispatchedRequest("POST", "/api/v2/contractors"), route("contractors", "DELETE", "update", rowId = 4))
        // Matching ignores case: "Update" on inspection_log with row 4 gives PUT on row 4.
        assertEquals(DispatchedRequest("PUT", "/api/v2/inspection/row/4"), route("inspection_log", "INSERT", "Update", rowId = 4))
        // A joints update with no row id routes only when the payload has an update key, and 0 is
        // then used in the path; without the key the result is null.
        assertEquals(
            DispatchedRequest("PUT", "/api/v2/inspection/row/0"),
            HubRestDispatch.resolve("joints", "UPDATE", "update", 0, 0, hasUpdateKey = true),
        )
        assertNull(route("joints", "UPDATE", "update"))
        assertNull(route("joints", "INSERT"))
        // The operation is trimmed and case-folded, and a blank cloud op falls back to it.
        assertEquals(DispatchedRequest("POST", "/api/v2/inspection/row"), route("inspection_log", " Insert ", " "))
        assertEquals(DispatchedRequest("DELETE", "/api/v2/inspection/attachments/9"), route("joint_attachment_local", "DELETE", hubId = 9))
        // Cloud ops name their own route whatever the table is; "attachment_delete" is SKIP with
        // an empty path.
        assertEquals(DispatchedRequest("SKIP", ""), route("x", "INSERT", "attachment_delete"))
        assertEquals(DispatchedRequest("POST", "/api/v2/inspection/attachments"), route("x", "INSERT", "attachment"))
        assertEquals(DispatchedRequest("POST", "/api/v2/inspection/lines/scheme"), route("x", "INSERT", "line_scheme"))
        assertEquals(DispatchedRequest("PUT", "/api/v2/inspection/row/3"), route("inspection_log", "UPDATE", "patch", rowId = 3))
        assertNull(route("inspection_log", "DELETE"))
    }

    @Test
    fun payloadIdsAndOp() {
        // row_id "5" wins over id -1; 3.9 is truncated to 3, and text that is not a number gives
        // 0.
        assertEquals(5L, HubRestDispatch.payloadRowId(mapOf("id" to -1, "row_id" to "5")))
        assertEquals(3L, HubRestDispatch.payloadRowId(mapOf("id" to 3.9)))
        assertEquals(0L, HubRestDispatch.payloadRowId(mapOf("id" to "abc")))
        // hub_id takes precedence over attachment_id, and attachment_id over id.
        assertEquals(8L, HubRestDispatch.payloadHubId(mapOf("id" to 2, "attachment_id" to 8)))
        assertEquals(7L, HubRestDispatch.payloadHubId(mapOf("id" to 2, "hub_id" to 7, "attachment_id" to 8)))
        assertEquals("attachment", HubRestDispatch.cloudOp(mapOf("_cloud_op" to " attachment "), "INSERT"))
        // A blank "_cloud_op" falls back to the trimmed operation, " UPDATE" becoming "UPDATE".
        assertEquals("UPDATE", HubRestDispatch.cloudOp(mapOf("_cloud_op" to " "), " UPDATE"))
        assertTrue(HubRestDispatch.hasUpdateKey(mapOf("joint_id" to "J1")))
        // An empty joint_id does not count as an update key.
        assertFalse(HubRestDispatch.hasUpdateKey(mapOf("joint_id" to "")))
    }
}
