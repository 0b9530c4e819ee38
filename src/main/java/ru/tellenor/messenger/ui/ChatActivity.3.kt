/*
 * Shows a single chat screen. The companion builds the launch intent and packs chat, topic, title
 * and focus message into extras. loadChat fetches the chat on lifecycleScope and fills the header
 * with the title, avatar or initials, the author display mode, the base subtitle and peerId.
 * openPeerProfile relies on peerId, so header clicks do nothing until loadChat succeeds.
 * updateSubtitle shows a typing notice when typingUsers has entries, otherwise baseSubtitle. The
 * adapter's callbacks send reply, edit, delete, tap, reaction and download actions to the
 * activity's handlers.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.tellenor.messenger.core.avatarUrl
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.loadAvatar
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.net.Api

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding

    internal var chatId: Int = 0

    private var topicId: Int? = null

    /** другой участник (для открытия профиля); null если группа/неизвестен */
    private var peerId: Int? = null

    /**
     * Keys are user ids and values are (display tag, verb) pairs. mutableMapOf keeps insertion
     * order, so updateSubtitle's lastOrNull picks the most recently added typer.
     */
    private val typingUsers = mutableMapOf<Int, Pair<String, String>>() // uid → (имя, вид)
    /**
     * Status shown when nobody is typing. It is empty until loadChat sets it.
     */
    private var baseSubtitle: String = ""

    private var chat: Chat? = null

    /**
     * intent() writes 0 for a null topic and 0L for a null focus, so readers must treat 0 as
     * absent.
     */
    companion object {
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TOPIC_ID = "topic_id"
        /** id сообщения, к которому проскроллить после открытия (0 = не задан). */
        internal const val EXTRA_FOCUS_MESSAGE_ID = "focus"

        /** Интент на чат. topicId = null — весь чат; иначе — чат с фильтром по теме.
         *  [focusMessageId] — сообщение, к которому проскроллить. */
        fun intent(
            context: Context, chatId: Int, topicId: Int?, title: String?,
            focusMessageId: Long? = null,
        ): Intent =
            Intent(context, ChatActivity::class.java)
                .putExtra(EXTRA_CHAT_ID, chatId)
                .putExtra(EXTRA_TOPIC_ID, topicId ?: 0)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FOCUS_MESSAGE_ID, focusMessageId ?: 0L)
    }

    private val adapter = MessageAdapter(
        mineIds = { sessionStore.myIds },
        onAction = { msg, action ->
            when (action) {
                MessageAdapter.Action.REPLY -> { replyTo = msg; refreshComposerHints() }
                MessageAdapter.Action.EDIT -> beginEdit(msg)
                MessageAdapter.Action.DELETE ->
                    lifecycleScope.launch {
                        // Failures show a toast unless they are coroutine cancellations, such as
                        // when lifecycleScope is cancelled on destroy.
                        runCatching { Api.delete(id = msg.id) }
                            .onFailure { if (!it.isCancellation()) toast(it) }
                    }
            }
        },
        onTap = { msg -> onMessageTap(msg) },
        onLongPress = { msg, view -> onMessageLongPress(msg, view) },
        onReact = { msg, emoji -> react(msg, emoji) },
        onDownload = { runCatching { downloadToPublicDir(it) }.onFailure { e -> if (!e.isCancellation()) toast(e) } },
        onReaccept = { msg -> reacceptFile(msg) },
    )

    private fun loadChat() {
        lifecycleScope.launch {
            // Any failure or a null chat ends silently and leaves the header unchanged.
            val c = runCatching { Api.chat(chatId).chat }.getOrNull() ?: return@launch
            chat = c
            // без подзаголовка темы заголовок — из чата
            if (topicId == null) c.title?.let { binding.tvTitle.text = it }
            adapter.setShowAuthors(c.kind == "group")
            // аватар чата; fallback — инициалы по заголовку.
            binding.tvChatAvatar.text = initials(c.title)
            // A null or blank URL falls through to the run branch, so only the initials stay
            // visible.
            avatarUrl(c)?.takeIf { it.isNotBlank() }?.let { url ->
                binding.tvChatAvatar.visibility = View.GONE
                binding.ivChatAvatar.loadAvatar(url)
            } ?: run { binding.tvChatAvatar.visibility = View.VISIBLE; binding.ivChatAvatar.visibility = View.GONE }
            // Groups show a member count, where a null count gives "0 участников". Other chats
            // show "в сети" only when presence online is exactly true; missing presence counts as
            // not online.
            baseSubtitle = if (c.kind == "group") {
                "${c.member_count ?: 0} участников"
            } else {
                val online = c.peer_presence?.online == true
                if (online) "в сети" else "был(а) недавно"
            }
            updateSubtitle()
            // профиль открываем для личных чатов с настоящим другим участником
            val pid = c.peer_id ?: c.peer?.id
            peerId = pid
            // Example: a private chat with peer_id null and peer.id 42 gives pid 42, so it is
            // openable. A null, zero or negative id is not openable.
            val openable = c.kind != "group" && (pid ?: 0) > 0
            binding.headerProfile.isClickable = openable
            binding.tvTitle.isClickable = openable
            // Listeners are attached only when openable; otherwise both views are just made
            // non-clickable.
            if (openable) {
                binding.headerProfile.setOnClickListener { openPeerProfile() }
                binding.tvTitle.setOnClickListener { openPeerProfile() }
            }
        }
    }

    /** Открывает карточку собеседника (ContactDialog) по клику на шапку. */
    private fun openPeerProfile() {
        val userId = peerId ?: 0
        // Repeats loadChat's check, since peerId may be null or non-positive.
        if (userId <= 0) return
        try {
            ContactDialog.show(this, userId)
        } catch (e: Exception) {
            if (!e.isCancellation()) toast("Не удалось открыть профиль")
        }
    }

    private fun updateSubtitle() {
        // показываем последнего печатающего, иначе базовый статус
        typingUsers.values.lastOrNull()?.let { (displayTag, verb) ->
            val v = when (verb) {
                "voice" -> "записывает голосовое…"
                "video" -> "записывает кружок…"
                else -> "печатает…"
            }
            // A blank tag shows the bare verb. A "voice" verb with a tag shows the tag followed by
            // "записывает голосовое…".
            binding.tvSubtitle.text = if (displayTag.isNotBlank()) "$displayTag $v" else v
            // Returning here keeps baseSubtitle from overwriting the typing notice.
            return
        }
        binding.tvSubtitle.text = baseSubtitle
    }

}
