/*
 * Turns an emoji tap into a reaction toggle on the bound message, delegating to the chat activity.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Message

/** Quick-emoji tap in the message menu. */
internal class EmojiReactionHandler(private val activity: ChatActivity, private val message: Message) : Function1<String, Unit> {
    override fun invoke(emoji: String) {
        activity.toggleReaction(message, emoji)
    }
}
