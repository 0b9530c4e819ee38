/*
 * Holds one outgoing message: target chat, optional topic, text, reply and forward links, attached
 * files and attempt count.
 */
package ru.tellenor.messenger.data

data class OutboxEntry(
    val id: Long = 0L,
    val chat_id: Int,
    val topic_id: Int? = null,
    val text: String = "",
    val reply_to_id: Long? = null,
    val forward_of: Long? = null,
    val client_uuid: String,
    val files: List<PendingFile> = emptyList(),
    val attempts: Int = 0,
    val created_at: String = "",
)
