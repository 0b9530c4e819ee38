/*
 * Defines the version 1 SQLite schema used by Cache: one table each for chats, topics and
 * messages, each storing JSON plus key columns. Topics are keyed by chat and topic id together,
 * while messages are keyed by message id alone.
 */
package ru.tellenor.messenger.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class CacheDb(context: Context) : SQLiteOpenHelper(context, "sir_cache.db", null, 1) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """CREATE TABLE chats (
                   id INTEGER PRIMARY KEY,
                   json TEXT NOT NULL,
                   saved_at INTEGER NOT NULL
               )"""
    )
    db.execSQL(
      """CREATE TABLE topics (
                   chat_id INTEGER NOT NULL,
                   topic_id INTEGER NOT NULL,
                   json TEXT NOT NULL,
                   saved_at INTEGER NOT NULL,
                   PRIMARY KEY (chat_id, topic_id)
               )"""
    )
    db.execSQL(
      """CREATE TABLE messages (
                   id INTEGER PRIMARY KEY,
                   chat_id INTEGER NOT NULL,
                   topic_key INTEGER NOT NULL,
                   json TEXT NOT NULL,
                   created_at TEXT,
                   saved_at INTEGER NOT NULL
               )"""
    )
    // Matches loadMessages, which filters on chat_id and topic_key and orders by id.
    db.execSQL("CREATE INDEX idx_messages_chat ON messages(chat_id, topic_key, id)")
  }

  /**
   * The upgrade does nothing, so raising the version leaves existing tables unchanged.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  }
}
