/*
 * Wraps one message with a duplicate flag; both may be null.
 */
package ru.tellenor.messenger.data

data class MessageResponse(
    val message: Message? = null,
    val duplicate: Boolean? = null,
)
