/*
 * Shows one chat's messages in a RecyclerView. loadMessages first fills the list from Cache, then
 * replaces it with a server page, paging back until a pending focus message is found, saves the
 * result to Cache and chooses where to scroll. loadOlder prepends earlier pages to the same list.
 * Both share the loading flag, so only one fetch runs at a time, and both hand messages to adapter
 * via submit. isNearBottom decides whether fresh messages auto-scroll or only raise the
 * newMessages count on the jump button.
 */
package ru.tellenor.messenger.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.net.Api

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding

    /**
     * chatId and topicId are always passed together to every Api and Cache call.
     */
    var chatId = 0
    private var topicId: Int? = null
    private var meId = 0
    private var messages = mutableListOf<Message>()
    /**
     * LinkedHashSet keeps selection order and drops duplicate ids.
     */
    private val selectedIds = LinkedHashSet<Long>()
    /**
     * One-shot target to highlight and scroll to after the next server refresh; reset to null once
     * handled.
     */
    private var focusId: Long? = null
    private var hasMore = false
    private var loading = false
    private var selectionMode = false
    /**
     * Counts incoming messages that arrived while the user was reading history.
     */
    private var newMessages = 0

    private val adapter: MessageAdapter = MessageAdapter()
    fun loadMessages() {
        if (loading) return
        loading = true

        // 1) Мгновенно показываем кэш
        if (messages.isEmpty()) {
            // The cache is read only when the list is empty, so a repeated refresh never replaces
            // what is already shown.
            val cached = Cache.loadMessages(chatId, topicId, 120)
            if (cached.isNotEmpty()) {
                messages = cached.toMutableList()
                adapter.submit(messages)
                binding.progress.isVisible = false
                scrollBottom()
            } else binding.progress.isVisible = true
        }

        // 2) Обновляем с сервера
        lifecycleScope.launch {
            try {
                var resp = Api.messages(chatId, topicId, null)
                var list = resp.messages.orEmpty()
                var more = resp.has_more == true
                var guard = 0
                // подгружаем более старые страницы, пока не найдём сообщение для фокуса (не более 6 раз)
                while (focusId != null && list.none { it.id == focusId } && more && guard < 6) {
                    // Pages are keyed by the oldest loaded id, and an empty list ends the loop.
                    val older = list.firstOrNull()?.id ?: break
                    resp = Api.messages(chatId, topicId, older)
                    list = resp.messages.orEmpty() + list
                    more = resp.has_more == true
                    guard++
                }
                // Taken before replacement: with prevMaxId 500 and a new list holding 501 from
                // someone else and 502 pending from me, added becomes 1.
                val prevMaxId = messages.maxOfOrNull { it.id } ?: 0L
                // Measured before submit, while the layout still reflects the old list.
                val wasNearBottom = messages.isEmpty() || isNearBottom()
                messages = list.toMutableList()
                hasMore = more
                Cache.saveMessages(chatId, topicId, messages)
                selectedIds.retainAll(messages.map { it.id }.toSet())
                if (selectionMode && selectedIds.isEmpty()) selectionMode = false
                adapter.submit(messages)
                val fIdxAfter = focusId?.let { id -> messages.indexOfFirst { it.id == id } } ?: -1
                // A focus found in the list wins, a focus that was not found falls back to the
                // bottom, and otherwise the scroll depends on where the user was.
                if (fIdxAfter >= 0) { highlightMessage(focusId!!); scrollToIndex(fIdxAfter) }
                else if (focusId != null) scrollBottom()
                else if (wasNearBottom) { newMessages = 0; scrollBottom() } // внизу — показываем свежее
                else {
                    // пользователь читает историю: считаем новые входящие, кнопка «к последнему»
                    val added = messages.count { it.id > prevMaxId && !(it.sender?.id == meId || it.pending) }
                    newMessages += added
                }
                focusId = null
                if (!wasNearBottom) updateJumpButton() else binding.btnJump.isVisible = false
                updateSelectionUi()
                markRead()
                refreshPinned()
            } catch (e: Exception) { if (!isCancellation(e)) toast(e) }
            finally { loading = false; binding.progress.isVisible = false }
        }
    }

    private fun loadOlder() {
        if (loading || messages.isEmpty()) return
        loading = true
        lifecycleScope.launch {
            try {
                // The list is oldest-first, so the first element is the paging cursor.
                val oldest = messages.first().id
                val resp = Api.messages(chatId, topicId, oldest)
                val older = resp.messages.orEmpty()
                if (older.isNotEmpty()) {
                    val lm = binding.rvMessages.layoutManager as LinearLayoutManager
                    val pos = lm.findFirstVisibleItemPosition()
                    messages.addAll(0, older)
                    Cache.saveMessages(chatId, topicId, messages)
                    adapter.submit(messages)
                    // Shifting by the inserted count keeps the same item in view: with pos 3 and
                    // 20 older messages, the view scrolls to 23.
                    binding.rvMessages.scrollToPosition(pos + older.size)
                }
                hasMore = resp.has_more == true
            } catch (e: Exception) {}
            finally { loading = false }
        }
    }

    private fun scrollBottom(smooth: Boolean = false) {
        // Posting defers the scroll until the list has been laid out with the new items.
        binding.rvMessages.post {
            if (messages.isNotEmpty()) {
                val last = messages.size - 1
                if (smooth) binding.rvMessages.smoothScrollToPosition(last) else binding.rvMessages.scrollToPosition(last)
            }
        }
    }

    private fun isNearBottom(): Boolean {
        val rv = binding.rvMessages
        val lm = rv.layoutManager as? LinearLayoutManager ?: return true
        val lastPos = lm.findLastVisibleItemPosition()
        if (lastPos == RecyclerView.NO_POSITION) return true
        // If the last item is not visible at all, the list is not near the bottom.
        if (lastPos < adapter.itemCount - 1) return false
        val v = lm.findViewByPosition(lastPos) ?: return true
        // A 120dp slack, or 360px at density 3, counts as near the bottom.
        val pad = (120 * resources.displayMetrics.density).toInt()
        return (rv.height - rv.paddingBottom - v.bottom) <= pad
    }

    private fun updateJumpButton() {
        val away = !isNearBottom()
        if (!away) newMessages = 0
        binding.btnJump.isVisible = away || newMessages > 0
        // Counts above 99 are shown as "99+".
        binding.btnJump.text = when { newMessages > 99 -> "99+"; newMessages > 0 -> "$newMessages"; else -> "" }
    }
}
