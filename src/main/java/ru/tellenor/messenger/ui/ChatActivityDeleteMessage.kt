/*
 * Deletes one message through the API, then refreshes the chat.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

internal suspend fun ChatActivity.deleteMessage(m: Message) {
    runCatching { Api.deleteMessage(m.id) }.onFailure { toast(it.message) }
    // Reloads even when the delete failed.
    loadMessages()
}
