/*
 * Deletes each selected message, toasts a tally, exits selection mode and reloads.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

/** Массовое удаление выбранных сообщений. */
internal suspend fun ChatActivity.deleteSelected(selected: List<Message>) {
    var done = 0; var fail = 0
    // One failed request does not stop the others.
    selected.forEach { m -> runCatching { Api.deleteMessage(m.id) }.onSuccess { done++ }.onFailure { fail++ } }
    // Three selected with one failing toasts 2 deleted and 1 error.
    if (fail == 0) toast("Удалено: $done") else toast("Удалено: $done, ошибок: $fail")
    exitSelection()
    loadMessages()
}
