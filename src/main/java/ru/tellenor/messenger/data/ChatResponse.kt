/*
 * Holds one optional Chat, which defaults to null, so callers must check for null before use.
 */
package ru.tellenor.messenger.data

data class ChatResponse(
    val chat: Chat? = null
)
