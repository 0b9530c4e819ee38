/*
 * Forwards a message to another chat by sending an empty-text message that passes the original's
 * id.
 */
package ru.tellenor.messenger.ui

import java.util.UUID

import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

internal suspend fun ChatActivity.forwardMessage(target: Chat, m: Message) {
    // Each attempt gets a new random UUID string.
    val result = runCatching { Api.sendMessage(target.id, "", UUID.randomUUID().toString(), null, null, m.id, emptyList()) }
    result.onSuccess { toast("Переслано") }
    result.onFailure { toast(it.message) }
}
