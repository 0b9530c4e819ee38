/*
 * Models one message whose only required field is its Long id; all others are nullable, except
 * pending.
 */
package ru.tellenor.messenger.data

/**
 * Only client_uuid and pending are var, and both take part in data-class equals and hashCode, so
 * changing them changes equality.
 */
data class Message(
    val id: Long,
    val chat_id: Int? = null,
    val topic_id: Int? = null,
    val kind: String? = null,
    val body: String? = null,
    val sender: User? = null,
    val created_at: String? = null,
    val edited_at: String? = null,
    val deleted_at: String? = null,
    val reply_to: ReplyRef? = null,
    val forward_from_name: String? = null,
    val reactions: List<Reaction>? = null,
    val pinned: Boolean? = null,
    val status: String? = null,
    val attachments: List<Attachment>? = null,
    var client_uuid: String? = null,
    var pending: Boolean = false,
)
