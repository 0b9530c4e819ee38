/*
 * Holds an optional list of Chat that defaults to null rather than an empty list.
 */
package ru.tellenor.messenger.data

data class ChatsResponse(
    val chats: List<Chat>? = null
)
