/*
 * Screen for one chat or topic. The companion builds its launch Intent, and the instance methods
 * turn message actions (reactions, pins, edit, delete, forward) into Api calls launched on
 * lifecycleScope. Most calls are wrapped in runCatching and show any error text as a toast.
 * Reactions and pins then call loadMessages even after a failure, so the list follows the server
 * state. Media opens in ViewerActivity through string-list extras, and logout wipes auth state
 * before restarting at login.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.net.Api

class ChatActivity : AppCompatActivity() {

    companion object {
        /**
         * intent() writes 0 for a null topic or focus id, so 0 is the no-value marker under those
         * two keys.
         */
        const val EXTRA_CHAT = "chat_id"
        const val EXTRA_TOPIC = "topic_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FOCUS = "focus"

        /** Intent открытия топика. Без топика EXTRA_TOPIC = 0. */
        fun intent(
            context: Context,
            chatId: Int,
            topicId: Int?,
            title: String?,
            focusMessageId: Long? = null,
        ): Intent = Intent(context, ChatActivity::class.java)
            .putExtra(EXTRA_CHAT, chatId)
            .putExtra(EXTRA_TOPIC, topicId ?: 0)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_FOCUS, focusMessageId ?: 0L)
    }

    private var chatId = 0
    private var topicId: Int? = null
    private var chat: Chat? = null

    // ---------- reactions ----------

    fun toggleReaction(message: Message, emoji: String) {
        val r = message.reactions?.firstOrNull { it.emoji == emoji }
        // The request sends the opposite of the current state. No reactions list, or no entry for
        // this emoji, gives already = false, so the call adds the reaction.
        val already = r?.me == true
        lifecycleScope.launch {
            runCatching { Api.react(message.id, emoji, !already) }
                .onFailure { toast(it.message) }
            // Runs after both success and failure, because onFailure only shows a toast and the
            // coroutine goes on.
            loadMessages()
        }
    }

    // ---------- message actions ----------

    private fun edit(message: Message) {
        // A null body opens the prompt with an empty field. The edit runs only when the prompt
        // returns text.
        SheetMenu.prompt(this, "Изменить сообщение", message.body ?: "", "Текст") { newText -> lifecycleScope.launch { editMessage(message, newText) } }
    }

    private fun delete(message: Message) {
        SheetMenu.confirm(this, "Удалить сообщение", "Сообщение будет удалено у всех участников.", "Удалить") { lifecycleScope.launch { deleteMessage(message) } }
    }

    private fun setPin(message: Message, pinned: Boolean) {
        lifecycleScope.launch {
            runCatching { Api.pin(chatId, message.id, pinned) }
                .onSuccess { toast(if (pinned) "Закреплено" else "Закреп снят") }
                .onFailure { toast(it.message) }
            loadMessages()
        }
    }

    private fun forward(message: Message) {
        lifecycleScope.launch {
            // If loading chats fails, only a toast shows. Otherwise each chat becomes an item with
            // a group or person icon, titled "Чат" when its title is null.
            runCatching { Api.chats().chats.orEmpty() }.onFailure { toast(it.message) }.onSuccess { chats ->
                val items = chats.map { c ->
                    SheetMenu.Item(
                        if (c.kind == "group") R.drawable.ic_group else R.drawable.ic_person,
                        c.title ?: "Чат",
                    ) { forwardTo(c, message) }
                }
                SheetMenu.show(this@ChatActivity, "Переслать в…", items)
            }
        }
    }

    // ---------- misc ----------

    private fun openPhotos(atts: List<Attachment>, index: Int) {
        // Null and empty URLs are dropped, so index may point past the filtered list. coerceIn
        // clamps it: index 4 with 3 URLs becomes 2. The early return also keeps coerceIn from
        // getting the range 0..-1, which would throw.
        val urls = atts.mapNotNull { it.url }.filter { it.isNotEmpty() }
        if (urls.isEmpty()) return
        startActivity(
            Intent(this, ViewerActivity::class.java)
                .putStringArrayListExtra("urls", ArrayList(urls))
                .putExtra("index", index.coerceIn(0, urls.size - 1)),
        )
    }

    private fun openVideo(att: Attachment) {
        // An attachment without a URL opens nothing.
        val url = att.url ?: return
        startActivity(
            Intent(this, ViewerActivity::class.java)
                .putExtra("video", true)
                .putStringArrayListExtra("urls", arrayListOf(url)),
        )
    }

    /** Закреплённые сообщения чата — список и переход к сообщению. */
    private fun showPins() {
        lifecycleScope.launch {
            runCatching { Api.pins(chatId).pins.orEmpty() }.onFailure { toast(it.message) }.onSuccess { pins ->
                if (pins.isEmpty()) {
                    toast("Закреплённых сообщений нет")
                    return@onSuccess
                }
                val items = pins.map { m ->
                    SheetMenu.Item(R.drawable.ic_pin, "${m.sender?.name.orEmpty()}: ${m.body ?: "вложение"}") { jumpTo(m) }
                }
                SheetMenu.show(this@ChatActivity, "Закреплённые", items)
            }
        }
    }

    private fun logout() {
        // Auth and cookies are cleared before login starts. The flags then empty the task, so Back
        // cannot return to this screen.
        Session.clearAuth()
        Api.cookieJar.clear()
        val i = Intent(this, LoginActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i)
        finish()
    }

    /** Текущее локальное время в формате ISO без часового пояса. */
    private fun nowIso() = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        .format(java.util.Date())

}
