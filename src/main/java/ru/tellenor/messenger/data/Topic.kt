/*
 * Chat topic record; only id is required, every other field defaults to null.
 */
package ru.tellenor.messenger.data

data class Topic(
    val id: Int,
    val chat_id: Int? = null,
    val title: String? = null,
    val unread_count: Int? = null,
    val status: String? = null,
    val is_closed: Int? = null,
    val created_at: String? = null,
    val last_message: LastMessage? = null,
    val icon: String? = null,
)
