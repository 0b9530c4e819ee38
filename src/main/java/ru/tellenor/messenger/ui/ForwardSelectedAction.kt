package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message

/** "Forward" for multi-select — routed through the topic picker. */
internal class ForwardSelectedAction(private val activity: ChatActivity, private val chat: Chat, private val selected: List<Message>) : Function0<Unit> {
    override fun invoke() {
        // Sends nothing here; the whole selection is handed to the topic picker.
        activity.chooseTopicForForward(chat, selected)
    }
}
