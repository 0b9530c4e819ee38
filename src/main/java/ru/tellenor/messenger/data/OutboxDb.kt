/*
 * Creates and opens the single outbox table, schema version 1, that Outbox reads and writes. Rows
 * get autoincrement ids, and files and attempts default to an empty JSON array and zero.
 */
package ru.tellenor.messenger.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** SQLite-backed offline outbox. */
class OutboxDb(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
    /**
     * SQLiteOpenHelper runs this only when the database file does not yet exist.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE outbox (
                   id INTEGER PRIMARY KEY AUTOINCREMENT,
                   chat_id INTEGER NOT NULL,
                   topic_id INTEGER,
                   text TEXT NOT NULL DEFAULT '',
                   reply_to_id INTEGER,
                   forward_of INTEGER,
                   client_uuid TEXT NOT NULL,
                   files TEXT NOT NULL DEFAULT '[]',
                   attempts INTEGER NOT NULL DEFAULT 0,
                   created_at TEXT NOT NULL
               )""")
    }

    /**
     * With an empty body, a higher version number leaves the existing table as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private companion object { const val DB_NAME = "sir_outbox.db" }
}
