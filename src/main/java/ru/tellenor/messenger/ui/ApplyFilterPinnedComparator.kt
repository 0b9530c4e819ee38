/*
 * Chats with a positive my_pinned value sort before the rest; null counts as unpinned.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Chat

// Pinned chats come first.
class ApplyFilterPinnedComparator: Comparator<Chat> {
    override fun compare(left: Chat, right: Chat): Int {
        return compareValues((right.my_pinned ?: 0) > 0, (left.my_pinned ?: 0) > 0)
    }
}
