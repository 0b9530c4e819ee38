/*
 * Keeps an outgoing message queue in a SQLite table and hands entries back oldest first. init must
 * run before anything else, because every other call reaches the database through the lateinit
 * helper and throws until it is set. enqueue writes an entry with zero attempts and its file list
 * serialized as JSON. pending reads every row back into entries, bump counts one more attempt in
 * place, and remove deletes a row by its id.
 */
package ru.tellenor.messenger.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import ru.tellenor.messenger.core.Json

// ───── Исходящая очередь ──────────────────────────────────

object Outbox {
    private lateinit var helper: OutboxDb

    fun init(context: Context) { helper = OutboxDb(context.applicationContext) }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 on failure; entry.id is never
     * written, so the table assigns one.
     */
    fun enqueue(entry: OutboxEntry): Long {
        val v = ContentValues().apply {
            put("chat_id", entry.chat_id)
            // Nullable ids are stored as explicit SQL NULL so pending reads them back as null via
            // getIntOrNull and getLongOrNull.
            if (entry.topic_id != null) put("topic_id", entry.topic_id) else putNull("topic_id")
            put("text", entry.text)
            if (entry.reply_to_id != null) put("reply_to_id", entry.reply_to_id) else putNull("reply_to_id")
            if (entry.forward_of != null) put("forward_of", entry.forward_of) else putNull("forward_of")
            put("client_uuid", entry.client_uuid)
            // Stored as a JSON array string that pending decodes back into PendingFile objects.
            put("files", Json.gson.toJson(entry.files))
            put("attempts", 0)
            put("created_at", entry.created_at)
        }
        return helper.writableDatabase.insert("outbox", null, v)
    }

    fun pending(): List<OutboxEntry> {
        val out = mutableListOf<OutboxEntry>()
        // Ordering by ascending id returns the earliest enqueued entry first.
        helper.readableDatabase.query("outbox", null, null, null, null, null, "id ASC").use { c ->
            while (c.moveToNext()) {
                // A malformed or null files value becomes an empty list rather than failing the
                // whole read.
                val files = runCatching {
                    Json.gson.fromJson(c.getString(c.getColumnIndexOrThrow("files")), Array<PendingFile>::class.java)?.toList()
                }.getOrNull() ?: emptyList()
                out += OutboxEntry(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    chat_id = c.getInt(c.getColumnIndexOrThrow("chat_id")),
                    topic_id = c.getIntOrNull("topic_id"),
                    text = c.getString(c.getColumnIndexOrThrow("text")) ?: "",
                    reply_to_id = c.getLongOrNull("reply_to_id"),
                    forward_of = c.getLongOrNull("forward_of"),
                    client_uuid = c.getString(c.getColumnIndexOrThrow("client_uuid")),
                    files = files,
                    attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
                    created_at = c.getString(c.getColumnIndexOrThrow("created_at")) ?: "")
            }
        }
        return out
    }

    fun remove(id: Long) {
        // An id with no matching row deletes nothing.
        helper.writableDatabase.delete("outbox", "id = ?", arrayOf(id.toString()))
    }

    fun bump(id: Long) {
        // The increment happens inside SQL, so no read of the current value is needed; an unknown
        // id updates nothing.
        helper.writableDatabase.execSQL("UPDATE outbox SET attempts = attempts + 1 WHERE id = ?", arrayOf(id))
    }

    fun count(): Int {
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }
}

/** Reads a nullable INTEGER column as Int. */
internal fun Cursor.getIntOrNull(column: String): Int? {
    // Throws IllegalArgumentException for a missing column, so null only comes from a present
    // column holding NULL.
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getInt(index)
}

/** Reads a nullable INTEGER column as Long. */
internal fun Cursor.getLongOrNull(column: String): Long? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getLong(index)
}
