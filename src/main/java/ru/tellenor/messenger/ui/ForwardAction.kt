/*
 * Forwards one bound message to a chosen chat when invoked, without blocking the caller.
 */
package ru.tellenor.messenger.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message

/** Forwards [message] to the chosen [chat]. */
internal class ForwardAction(
    private val activity: ChatActivity,
    private val chat: Chat,
    private val message: Message
) : Function0<Unit> {
    override fun invoke() {
        // Launching in lifecycleScope cancels the forward if the activity is destroyed first.
        activity.lifecycleScope.launch {
            activity.forwardMessage(chat, message)
        }
    }
}
