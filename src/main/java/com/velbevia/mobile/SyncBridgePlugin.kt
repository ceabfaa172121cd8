/*
 * Exposes three JS-callable methods: one builds a session from call arguments and saves it through
 * SyncSessionStore, one clears the stored session, and one asks QueueFlushScheduler to enqueue a
 * flush.
 */
package com.velbevia.mobile

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.velbevia.mobile.sync.QueueFlushScheduler
import com.velbevia.mobile.sync.SyncSessionStore

/**
 * Capacitor plugin que persiste o borra la sesión y permite
 * encolar el flush de la cola desde JS.
 */
@CapacitorPlugin(name = "SyncBridge")
class SyncBridgePlugin : Plugin() {

    @PluginMethod
    fun persistSession(call: PluginCall) {
        // Any missing or null argument becomes an empty string, so a session is always saved even
        // when JS omits fields.
        val session = SyncSessionStore.Session(
            serverUrl = call.getString("serverUrl") ?: "",
            accessToken = call.getString("accessToken") ?: "",
            refreshToken = call.getString("refreshToken") ?: "",
            companyId = call.getString("companyId") ?: "",
            clientId = call.getString("clientId") ?: "",
        )
        // The store call finishes before resolve, so the JS promise settles only after saving
        // returns.
        SyncSessionStore.save(context, session)
        call.resolve()
    }

    @PluginMethod
    fun schedule(call: PluginCall) {
        QueueFlushScheduler.enqueueOnNetwork(context)
        val result = JSObject()
        // This is set unconditionally once enqueueOnNetwork returns.
        result.put("enqueued", true)
        call.resolve(result)
    }

    @PluginMethod
    fun clearSession(call: PluginCall) {
        SyncSessionStore.clear(context)
        call.resolve()
    }
}
