/*
 * Pins or unpins each selected message in turn, then reports the count, leaves selection mode and
 * reloads messages and pins.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

internal class PinSelectedTask(private val selected: List<Message>, private val activity: ChatActivity, private val add: Boolean) {
    suspend fun run() {
        var n = 0
        for (m in selected) {
            try {
                // A failed request is swallowed and not counted; the rest still run.
                // Cancellation ends the loop.
                Api.pin(activity.chatId, m.id, add)
                n++
            } catch (e: Throwable) { if (e.isCancellation()) throw e }
        }
        // Reached only if cancellation was not rethrown; n counts successes, so three selected
        // with one failure shows 2.
        activity.toast(if (add) "Закреплено: $n" else "Откреплено: $n")
        activity.exitSelection()
        activity.loadMessages()
        activity.refreshPinned()
    }
}
