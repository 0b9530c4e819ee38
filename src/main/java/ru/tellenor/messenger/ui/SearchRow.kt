/*
 * Describes a single row of the search list. The type constant tells SearchAdapter how to draw the
 * row, and the nullable ids carry what a click handler needs to open a chat, topic, user or
 * message. The factory functions fill in title and subtitle, falling back to fixed placeholders
 * when fields are null.
 */
package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.SearchHit
import ru.tellenor.messenger.data.User

data class SearchRow(
    val type: Int,
    val title: String,
    val subtitle: String,
    val chatId: Int? = null,
    val topicId: Int? = null,
    val userId: Int? = null,
    val messageId: Long? = null
) {
    companion object {
        const val HEADER = 0
        const val CHAT = 1
        const val USER = 2
        const val HIT = 3

        /**
         * A header has an empty subtitle and no ids.
         */
        fun header(text: String) = SearchRow(HEADER, text, "")

        fun chat(chat: Chat) = SearchRow(
            CHAT, chat.title ?: "Чат", chat.last_message?.body ?: "",
            chatId = chat.id
        )

        /**
         * The title falls back from name to username to a placeholder. The subtitle joins position
         * and username with " · " and skips nulls, so a position with a null username shows only
         * the position, and two nulls give "".
         */
        fun user(user: User) = SearchRow(
            USER,
            user.name ?: (user.username ?: "Сотрудник"),
            listOfNotNull(user.position, user.username).joinToString(" · "),
            userId = user.id
        )

        /**
         * The subtitle reads "sender: snippet"; with no sender name it is just the snippet.
         */
        fun hit(hit: SearchHit) = SearchRow(
            HIT, hit.chat_title ?: "Чат",
            listOfNotNull(hit.sender?.name, hit.snippet).joinToString(": "),
            chatId = hit.chat_id, topicId = hit.topic_id, messageId = hit.message_id
        )
    }
}
