package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Chat

// Among equal chats, the one with the newest last message comes first.
class ApplyFilterDateComparator(private val primary: Comparator<Chat>): Comparator<Chat> {
    override fun compare(left: Chat, right: Chat): Int {
        val primaryOrder = primary.compare(left, right)
        // Compares created_at as plain strings, descending; chats without a last message sort
        // after the rest.
        return if (primaryOrder == 0) compareValues(right.last_message?.created_at ?: "", left.last_message?.created_at ?: "") else primaryOrder
    }
}
