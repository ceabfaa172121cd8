package com.velbevia.mobile.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.io.File

/** The tenant's SQLite file as the web side leaves it, with only the tables and columns LocalQueueDb uses. */
class TenantDb(context: Context, company: String) {
    val file: File = context.getDatabasePath("nexus_local_${company}SQLite.db")

    init {
        file.parentFile!!.mkdirs()
        use {
            it.execSQL(
                "CREATE TABLE sync_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, operation TEXT, " +
                    "payload TEXT, timestamp TEXT, sync_status TEXT DEFAULT 'PENDING', retry_count INTEGER DEFAULT 0, " +
                    "last_retry_at TEXT)",
            )
            it.execSQL("CREATE TABLE inspection_log (id INTEGER PRIMARY KEY, is_synced INTEGER DEFAULT 0)")
            it.execSQL(
                "CREATE TABLE joint_attachment_local (id INTEGER PRIMARY KEY, local_uuid TEXT, " +
                    "is_synced INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0, updated_at TEXT)",
            )
            it.execSQL("CREATE TABLE sync_meta (table_name TEXT PRIMARY KEY, last_sync_ts TEXT, last_sync_id INTEGER)")
        }
    }

    fun <T> use(block: (SQLiteDatabase) -> T): T = SQLiteDatabase.openOrCreateDatabase(file, null).use(block)

    /** Queues a row, oldest first in insertion order; returns its id. */
    fun enqueue(table: String, operation: String, payload: JSONObject): Long = use {
        it.execSQL(
            "INSERT INTO sync_queue (table_name, operation, payload, timestamp) " +
                "VALUES (?, ?, ?, (SELECT printf('%06d', COUNT(*)) FROM sync_queue))",
            arrayOf(table, operation, payload.toString()),
        )
        query("SELECT MAX(id) FROM sync_queue").single().toLong()
    }

    fun query(sql: String, vararg args: String): List<String> = use {
        it.rawQuery(sql, args).use { c -> List(c.count) { i -> c.moveToPosition(i).let { c.getString(0) } } }
    }

    fun status(id: Long): String = query("SELECT sync_status FROM sync_queue WHERE id = ?", id.toString()).single()
}
