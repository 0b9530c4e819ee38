/*
 * Sends new text for one message, toasts any error, then reloads the chat.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

internal suspend fun ChatActivity.editMessage(m: Message, newText: String) {
    runCatching { Api.editMessage(m.id, newText) }.onFailure { toast(it.message) }
    loadMessages()
}
