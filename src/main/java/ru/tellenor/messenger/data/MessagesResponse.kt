/*
 * Wraps a list of messages with a has_more flag; both may be null.
 */
package ru.tellenor.messenger.data

data class MessagesResponse(
    val messages: List<Message>? = null,
    val has_more: Boolean? = null,
)
