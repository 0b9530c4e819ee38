/*
 * Runs one chat screen: the loaded messages sit in a mutable list that MessageAdapter renders, and
 * server-sent events change it. Receipt and read events update the status of the user's own
 * messages in place and resubmit the list. Typing events go into a map that feeds the subtitle.
 * Any other event for this chat, and any chat or topic event, schedules a debounced history
 * reload. markRead reports the highest loaded id and sends delivery receipts for other users'
 * messages.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.net.SseEvent
import kotlin.math.abs

class ChatActivity : AppCompatActivity() {

    companion object {
        /**
         * An absent topic or focus id is stored as 0, so whoever reads these extras must treat 0
         * as none.
         */
        fun intent(
            context: Context,
            chatId: Int,
            topicId: Int?,
            title: String?,
            focusMessageId: Long? = null,
        ): Intent = Intent(context, ChatActivity::class.java)
            .putExtra("chat_id", chatId)
            .putExtra("topic_id", topicId ?: 0)
            .putExtra("title", title)
            .putExtra("focus", focusMessageId ?: 0L)
    }

    private lateinit var binding: ActivityChatBinding

    private var chatId = 0
    private var topicId: Int? = null
    private var meId = 0

    private val adapter = MessageAdapter()
    private var messages: MutableList<Message> = mutableListOf()

    /**
     * Ids whose delivery receipt has already been sent, so each message is receipted at most once
     * while this activity lives.
     */
    private val deliveredSent = mutableSetOf<Long>()
    /**
     * Highest id already reported as read; markRead does nothing until a larger id is loaded.
     */
    private var lastReadSent = 0L

    /**
     * Runs on the main looper and is shared by the debounced reload and the typing expiry tasks.
     */
    private val reloadHandler = Handler(Looper.getMainLooper())
    private val reloadRunnable = Runnable { loadHistory() }

    // user id -> (display name, typing action)
    private val typingUsers = mutableMapOf<Int, Pair<String, String>>()

    /**
     * A negative index, as from an indexOf miss, is ignored.
     */
    private fun scrollToIndex(index: Int) {
        if (index < 0) return
        val lm = binding.rvMessages.layoutManager as? LinearLayoutManager ?: run {
            binding.rvMessages.scrollToPosition(index)
            return
        }
        val firstVisible = lm.findFirstVisibleItemPosition()
        // Animate only short jumps; long ones jump directly to a third of the list height.
        if (firstVisible != RecyclerView.NO_POSITION && abs(index - firstVisible) <= 12) {
            binding.rvMessages.smoothScrollToPosition(index)
        } else {
            lm.scrollToPositionWithOffset(index, binding.rvMessages.height / 3)
        }
    }

    /**
     * An id of 0 or less only clears the highlight.
     */
    private fun highlightMessage(messageId: Long) {
        adapter.highlightId = messageId
        adapter.refreshItems()
        if (messageId <= 0L) return
        binding.rvMessages.postDelayed({
            // Cleared only if no newer highlight replaced this one during the 1.6 s delay.
            if (adapter.highlightId == messageId) {
                adapter.highlightId = 0L
                adapter.refreshItems()
            }
        }, 1_600L)
    }

    private fun markRead() {
        val maxId = messages.maxOfOrNull { it.id } ?: 0L
        // With a max id of 120 and lastReadSent already 120, nothing is sent.
        if (maxId <= 0 || maxId <= lastReadSent) return
        // Updated before the request, and runCatching swallows failures, so a failed report is not
        // retried until a larger id appears.
        lastReadSent = maxId
        lifecycleScope.launch {
            runCatching {
                Api.read(chatId, topicId, maxId)
                // Built after the read call returns, from messages by other users that are no
                // longer pending and have not been receipted yet.
                val ids = messages
                    .filter { it.sender?.id != meId && !it.pending && it.id !in deliveredSent }
                    .map { it.id }
                if (ids.isNotEmpty()) {
                    deliveredSent.addAll(ids)
                    Api.receipts(ids, chatId, topicId, maxId)
                }
            }
        }
    }

    private fun onSseEvent(ev: SseEvent) {
        if (ev.kind == "unauthorized") {
            logout()
            return
        }
        when (ev.kind) {
            "receipt" -> {
                val ids = ev.payload?.getAsJsonArray("message_ids") ?: return
                var changed = false
                for (i in messages.indices) {
                    val m = messages[i]
                    // A message already marked read is never moved back to delivered.
                    if (m.sender?.id == meId && m.status != "read" &&
                        ids.any { it.asLong == m.id }
                    ) {
                        messages[i] = m.copy(status = "delivered")
                        changed = true
                    }
                }
                if (changed) adapter.submit(messages)
            }
            "read" -> {
                // Every own message with an id up to upto_id becomes read; with upto 50, ids 48
                // and 50 change and 51 does not.
                val upTo = ev.payload?.get("upto_id")?.takeUnless { it.isJsonNull }?.asLong ?: return
                var changed = false
                for (i in messages.indices) {
                    val m = messages[i]
                    if (m.sender?.id == meId && m.id <= upTo && m.status != "read") {
                        messages[i] = m.copy(status = "read")
                        changed = true
                    }
                }
                if (changed) adapter.submit(messages)
            }
            "typing" -> {
                val eventTopic = ev.topic_id
                val currentTopic = topicId
                // An event is dropped only when both topics are known and differ; a missing topic
                // on either side lets it through.
                if (eventTopic != null && currentTopic != null && eventTopic != currentTopic) return
                val payload = ev.payload ?: return
                val uid = payload.get("user_id")?.takeUnless { it.isJsonNull }?.asInt ?: return
                if (uid == meId) return
                val action = payload.get("action")?.takeUnless { it.isJsonNull }?.asString ?: ""
                val name = payload.get("name")?.takeUnless { it.isJsonNull }?.asString ?: ""
                // An empty action means the user stopped typing.
                if (action.isEmpty()) typingUsers.remove(uid) else typingUsers[uid] = name to action
                updateSubtitle()
                // Every event schedules its own removal after 6 s, and a later event for the same
                // user does not cancel it.
                reloadHandler.postDelayed({ typingUsers.remove(uid); updateSubtitle() }, 6_000L)
            }
            else -> {
                // Debounce reloads triggered by events for this chat or chat/topic list changes.
                if (ev.chat_id == chatId || ev.kind == "chat" || ev.kind == "topic") {
                    // Removing the pending run first merges a burst of events less than 350 ms
                    // apart into a single loadHistory call.
                    reloadHandler.removeCallbacks(reloadRunnable)
                    reloadHandler.postDelayed(reloadRunnable, 350L)
                }
            }
        }
    }
}
