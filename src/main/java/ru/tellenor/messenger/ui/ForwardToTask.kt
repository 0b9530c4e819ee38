package ru.tellenor.messenger.ui

import java.util.UUID
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

internal class ForwardToTask(private val selected: List<Message>, private val activity: ChatActivity, private val chatId: Int, private val topicId: Int?) {
    suspend fun run() {
        var n = 0
        for (m in selected) {
            try {
                // One request per message, each with a fresh client UUID, empty text and no
                // attachments; forwardOf carries the content.
                Api.sendMessage(
                    chatId = chatId,
                    text = "",
                    clientUuid = UUID.randomUUID().toString(),
                    topicId = topicId,
                    replyToId = null,
                    forwardOf = m.id,
                    attachmentIds = emptyList()
                )
                n++
            } catch (e: Throwable) {
                // continue with the rest, unless the screen's job was cancelled
                if (e.isCancellation()) throw e
            }
        }
        // Counts only successful sends, so an empty selection shows 0.
        activity.toast("Переслано: $n")
        activity.exitSelection()
    }
}
