package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Message

/** Jumps to the chosen pinned message. */
internal class PinJumpAction(private val activity: ChatActivity, private val pin: Message) : Function0<Unit> {
    override fun invoke() {
        // Jumps by id alone; no other field of the pin is used.
        activity.jumpToMessage(pin.id)
    }
}
