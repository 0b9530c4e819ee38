/*
 * Describes one gallery entry. Every property is nullable and defaults to null, so callers must
 * null-check any field, including id, before use.
 */
package ru.tellenor.messenger.data

data class GalleryItem(
    val id: Int? = null,
    val kind: String? = null,
    val name: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration_ms: Int? = null,
    val url: String? = null,
    val thumb_url: String? = null,
    val message_id: Long? = null,
    val chat_id: Int? = null,
    val sender: User? = null,
    val created_at: String? = null,
    val topic_id: Int? = null,
    val sender_name: String? = null,
)
