package ru.tellenor.messenger.ui

import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

/** Выбор темы чата (или общего чата) при пересылке. */
internal suspend fun ChatActivity.chooseTopicForForward(chat: Chat, selected: List<Message>) {
    // Any load failure skips the sheet, but cancellation is not toasted. Null topics leave only
    // the general-chat item.
    val topics = try { Api.topics(chat.id).topics ?: emptyList() } catch (e: Exception) { if (!e.isCancellation()) toast(e); return }
    // The request suspends, so the activity may be gone by now.
    if (isFinishing || isDestroyed) return
    try {
        val items = mutableListOf(SheetMenu.Item(R.drawable.ic_group, "Общий чат") { forwardTo(chat.id, null, selected) })
        // Ids of zero or less are skipped; the general chat is offered as topic null.
        topics.filter { it.id > 0 }.forEach { t ->
            items += SheetMenu.Item(R.drawable.ic_topic, t.title ?: "Тема") { forwardTo(chat.id, t.id, selected) }
        }
        SheetMenu.show(this, chat.title ?: "Куда переслать", items)
    } catch (e: Exception) { if (!e.isCancellation()) toast("Не удалось открыть список тем") }
}
