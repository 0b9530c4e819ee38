/*
 * Asks the API to pin or unpin a chat; on success it toasts and reloads the chats, and on any
 * thrown error it toasts the error's message.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.net.Api

suspend fun MainActivity.setChatPinned(chat: Chat, pinned: Boolean) {
    runCatching { Api.pinChat(chat.id, pinned) }
        .onSuccess {
            toast(if (pinned) "Чат закреплён" else "Чат откреплён")
            loadChats()
        }
        .onFailure { t -> toast(t.message) }
}
