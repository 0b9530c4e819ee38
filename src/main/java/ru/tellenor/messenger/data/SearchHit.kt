/*
 * One search match: message and chat ids, chat title, topic, sender, snippet and timestamp; every
 * field may be null.
 */
package ru.tellenor.messenger.data

data class SearchHit(
    val message_id: Long? = null,
    val chat_id: Int? = null,
    val chat_title: String? = null,
    val topic_id: Int? = null,
    val sender: User? = null,
    val snippet: String? = null,
    val created_at: String? = null,
)
