/*
 * Keeps a local SQLite copy of chats, topics and messages, with each row holding the object
 * serialized by Json.gson plus key columns for lookup. init must run before any other call,
 * because every method goes through the lateinit helper or context. All database access is
 * serialized on one lock. Bulk saves run in a transaction that may first delete the existing rows
 * for their scope, so an exception mid-save rolls the delete back. Loads parse each JSON row and
 * silently skip rows that fail to parse.
 */
package ru.tellenor.messenger.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import ru.tellenor.messenger.core.Json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Cache {
  /**
   * Guards every database call here; prune computes its cutoff before taking it.
   */
  private val lock = Any()
  private lateinit var helper: CacheDb
  private lateinit var appContext: Context

  fun init(context: Context) {
    appContext = context.applicationContext
    helper = CacheDb(appContext)
  }

  /**
   * Replaces the whole chats table: chats absent from the list are deleted, and an empty list
   * leaves the table empty.
   */
  fun saveChats(chats: List<Chat>) = synchronized(lock) {
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      db.delete("chats", null, null)
      chats.forEach { db.insertChat(it) }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  fun saveChat(chat: Chat) = synchronized(lock) {
    helper.writableDatabase.insertChat(chat)
  }

  /**
   * Upserts by chat id: CONFLICT_REPLACE overwrites any row with the same id, and saved_at records
   * the write time in epoch milliseconds.
   */
  private fun SQLiteDatabase.insertChat(chat: Chat) {
    insertWithOnConflict("chats", null, ContentValues().apply {
      put("id", chat.id)
      put("json", Json.gson.toJson(chat))
      put("saved_at", now())
    }, SQLiteDatabase.CONFLICT_REPLACE)
  }

  fun loadChats(): List<Chat> = synchronized(lock) {
    helper.readableDatabase.query("chats", arrayOf("json"), null, null, null, null, null).use { cursor ->
      val out = mutableListOf<Chat>()
      while (cursor.moveToNext()) runCatching { out += Json.gson.fromJson(cursor.getString(0), Chat::class.java) }
      // Sorts newest first by last message time, else updated_at, else the empty string.
      // Timestamps compare as text, so they order correctly only when they share one format, and
      // chats with neither value sort last.
      out.sortedByDescending { it.last_message?.created_at ?: it.updated_at ?: "" }
    }
  }

  fun loadChat(id: Int): Chat? = synchronized(lock) {
    helper.readableDatabase.query("chats", arrayOf("json"), "id = ?", arrayOf(id.toString()), null, null, null).use { cursor ->
      if (!cursor.moveToFirst()) return null
      runCatching { Json.gson.fromJson(cursor.getString(0), Chat::class.java) }.getOrNull()
    }
  }

  /**
   * Replaces only this chat's topics; topics of other chats are untouched.
   */
  fun saveTopics(chatId: Int, topics: List<Topic>) = synchronized(lock) {
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      db.delete("topics", "chat_id = ?", arrayOf(chatId.toString()))
      topics.forEach { topic ->
        db.insertWithOnConflict("topics", null, ContentValues().apply {
          put("chat_id", chatId)
          put("topic_id", topic.id)
          put("json", Json.gson.toJson(topic))
          put("saved_at", now())
        }, SQLiteDatabase.CONFLICT_REPLACE)
      }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  fun loadTopics(chatId: Int): List<Topic> = synchronized(lock) {
    helper.readableDatabase.query("topics", arrayOf("json"), "chat_id = ?", arrayOf(chatId.toString()), null, null, "topic_id ASC").use { cursor ->
      val out = mutableListOf<Topic>()
      while (cursor.moveToNext()) runCatching { out += Json.gson.fromJson(cursor.getString(0), Topic::class.java) }
      out
    }
  }

  fun saveMessages(chatId: Int, topicId: Int?, messages: List<Message>, replace: Boolean = true) = synchronized(lock) {
    // Messages outside any topic are stored under topic key 0; loadMessages applies the same
    // mapping.
    val key = topicId ?: 0
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      // With replace false, the new messages merge into the stored ones. Ids not above zero are
      // never stored.
      if (replace) db.delete("messages", "chat_id = ? AND topic_key = ?", arrayOf(chatId.toString(), key.toString()))
      messages.filter { it.id > 0L }.forEach { db.insertMessage(chatId, key, it) }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  fun saveMessage(chatId: Int, topicId: Int?, message: Message) {
    if (message.id <= 0L) return
    synchronized(lock) {
      helper.writableDatabase.insertMessage(chatId, topicId ?: 0, message)
    }
  }

  /**
   * Message id alone is the primary key, so saving an id already stored under another chat or
   * topic moves it there. A missing created_at is stored as empty, and prune deletes such rows.
   */
  private fun SQLiteDatabase.insertMessage(chatId: Int, topicKey: Int, message: Message) {
    insertWithOnConflict("messages", null, ContentValues().apply {
      put("id", message.id)
      put("chat_id", chatId)
      put("topic_key", topicKey)
      put("json", Json.gson.toJson(message))
      put("created_at", message.created_at ?: "")
      put("saved_at", now())
    }, SQLiteDatabase.CONFLICT_REPLACE)
  }

  // Reads the newest `limit` messages and returns them oldest first.
  fun loadMessages(chatId: Int, topicId: Int?, limit: Int = 120): List<Message> = synchronized(lock) {
    val key = topicId ?: 0
    helper.readableDatabase.query(
      "messages",
      arrayOf("json"),
      "chat_id = ? AND topic_key = ?",
      arrayOf(chatId.toString(), key.toString()),
      null,
      null,
      "id DESC",
      limit.toString()
    ).use { cursor ->
      val out = mutableListOf<Message>()
      while (cursor.moveToNext()) runCatching { out += Json.gson.fromJson(cursor.getString(0), Message::class.java) }
      // The query returns rows newest first by id, and reversing them gives oldest first. For
      // example, limit 3 over ids 1 to 5 reads 5, 4, 3 and returns 3, 4, 5.
      out.reversed()
    }
  }

  fun prune(days: Int) {
    if (days <= 0) return
    // The cutoff is now minus days times 86,400,000 ms, so days 2 is 172,800,000 ms back,
    // formatted in the default time zone. A row is deleted when its created_at sorts before the
    // cutoff as text.
    val cutoff = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(now() - days.toLong() * 86_400_000L))
    synchronized(lock) {
      helper.writableDatabase.delete("messages", "created_at IS NULL OR created_at = '' OR created_at < ?", arrayOf(cutoff))
    }
  }

  /**
   * Empties all three tables in one transaction, so a failure leaves all of them intact.
   */
  fun clear() = synchronized(lock) {
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      db.delete("messages", null, null)
      db.delete("topics", null, null)
      db.delete("chats", null, null)
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Returns the size of the main database file only. It returns 0 when the file does not exist, or
   * when the lookup throws, including before init has run.
   */
  fun databaseBytes(): Long = runCatching {
    appContext.getDatabasePath("sir_cache.db").length()
  }.getOrDefault(0L)

  private fun now(): Long = System.currentTimeMillis()
}
