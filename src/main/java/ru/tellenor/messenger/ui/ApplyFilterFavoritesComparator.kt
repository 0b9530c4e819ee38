/*
 * Orders chats by a primary comparator and, on ties, places favorite chats ahead of the others.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Chat

// Among equal chats, favorites come first.
class ApplyFilterFavoritesComparator(private val primary: Comparator<Chat>): Comparator<Chat> {
    override fun compare(left: Chat, right: Chat): Int {
        val primaryOrder = primary.compare(left, right)
        // Swapping the arguments sorts true first, and a null flag counts as false.
        return if (primaryOrder == 0) compareValues(right.is_favorites ?: false, left.is_favorites ?: false) else primaryOrder
    }
}
