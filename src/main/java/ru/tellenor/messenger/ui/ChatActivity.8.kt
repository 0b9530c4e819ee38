/*
 * Runs one chat screen and keeps its state: the loaded messages, a multi-message selection, the
 * pinned-message bar and an active voice recording. Selection changes go through enterSelection,
 * toggleSelection or exitSelection, and each then calls updateSelectionUi so the bars, the adapter
 * and the button states match selectedIds. The selection actions (reply, forward, pin, save) read
 * selectedMessages() and finish by leaving selection. Forwarding passes from the chat list to
 * chooseTopicForForward and then to forwardTo. Network calls run in lifecycleScope inside
 * runCatching, and any failure appears as a toast.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.media.Documents
import ru.tellenor.messenger.net.Api

class ChatActivity : AppCompatActivity() {
    companion object {
        /**
         * A null topicId or focusMessageId is stored as 0 or 0L, so the code that reads these
         * extras must treat 0 as "none". For example, intent(ctx, 5, null, "A") puts topic_id=0
         * and focus=0.
         */
        fun intent(
            context: Context,
            chatId: Int,
            topicId: Int?,
            title: String?,
            focusMessageId: Long? = null
        ) = Intent(context, ChatActivity::class.java)
            .putExtra("chat_id", chatId)
            .putExtra("topic_id", topicId ?: 0)
            .putExtra("title", title)
            .putExtra("focus", focusMessageId ?: 0L)
    }

    private lateinit var binding: ActivityChatBinding
    private var chatId = 0
    private var chat: Chat? = null
    private var pinned: Message? = null
    private var messages: List<Message> = emptyList()
    private val adapter = MessageAdapter()
    /**
     * A linked set keeps ids in insertion order. Only ids greater than 0 are ever added.
     */
    private val selectedIds = linkedSetOf<Long>()
    private var selectionMode = false
    private var recording: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    private var recordLocked = false
    private var recordTimer: Runnable? = null

    /**
     * jumpToMessage sets this before reloading when the target message is not yet in the list.
     */
    private var focusId: Long? = null

    /**
     * The method returns at once when nothing is recording, so a second call does nothing. Every
     * field is cleared before the recorder is stopped.
     */
    private fun stopVoice(save: Boolean) {
        val rec = recording ?: return
        recording = null
        val file = recordFile
        recordFile = null
        recordTimer?.let(binding.root::removeCallbacks)
        recordTimer = null
        binding.recordBar.visibility = View.GONE
        binding.voiceWave.reset()
        recordLocked = false
        setModeIcon()
        sendTyping("")
        // The duration is counted from recordStart. For example, 650 ms gives a discarded file
        // even when save is true.
        val ms = (System.currentTimeMillis() - recordStart).toInt()
        // MediaRecorder.stop throws if it is called too soon after start, and catching it here
        // ensures release still runs.
        runCatching { rec.stop() }
        rec.release()
        // Записи короче 700 мс не отправляются
        if (!save || file == null || ms < 700) {
            file?.delete()
            return
        }
        uploadFile(
            file = file,
            kind = "voice",
            mime = "audio/mp4",
            durationMs = ms,
            isVoice = true
        )
    }

    /**
     * Selected ids that are absent from the current messages list are dropped. The result follows
     * list order, not selection order.
     */
    private fun selectedMessages() = messages.filter { it.id in selectedIds && it.id > 0 }

    private fun enterSelection(message: Message) {
        if (message.id <= 0) return
        selectionMode = true
        selectedIds.add(message.id)
        updateSelectionUi()
    }

    private fun toggleSelection(message: Message) {
        if (message.id <= 0) return
        // add returns false for an id that is already present, and that case removes it, so one
        // call toggles the id.
        if (!selectedIds.add(message.id)) selectedIds.remove(message.id)
        // Removing the last selected id ends selection mode.
        if (selectedIds.isEmpty()) selectionMode = false
        updateSelectionUi()
    }

    internal fun exitSelection() {
        selectionMode = false
        selectedIds.clear()
        updateSelectionUi()
    }

    private fun updateSelectionUi() {
        binding.selectionBar.visibility = if (selectionMode) View.VISIBLE else View.GONE
        binding.chatHeader.visibility = if (selectionMode) View.GONE else View.VISIBLE
        binding.pinnedBar.visibility =
            if (!selectionMode && pinned != null) View.VISIBLE else View.GONE
        // The adapter gets an immutable copy rather than the mutable set. It is refreshed only
        // when the contents actually differ.
        val ids = selectedIds.toSet()
        val changed = adapter.selectedIds != ids
        adapter.selectedIds = ids
        if (changed) adapter.refreshItems()
        binding.tvSelCount.text = "Выбрано: ${selectedIds.size}"
        // Reply needs exactly one selected message, so 0 or 2 selected messages disable and dim
        // the button.
        val one = selectedIds.size == 1
        binding.btnSelReply.isEnabled = one
        binding.btnSelReply.alpha = if (one) 1f else 0.35f
        val canSave = selectedMessages().any { !it.attachments.isNullOrEmpty() }
        binding.btnSelSave.isEnabled = canSave
        binding.btnSelSave.alpha = if (canSave) 1f else 0.35f
    }

    internal fun refreshPinned() {
        lifecycleScope.launch {
            // A failed request is turned into an empty list, which sets pinned to null and hides
            // the bar.
            val list = runCatching { Api.pins(chatId).pins ?: emptyList() }.getOrDefault(emptyList())
            pinned = list.firstOrNull()
            val pin = pinned
            // The text is the sender name, a colon, then the first 90 characters of the body, or
            // "вложение" when there is no body.
            binding.tvPinned.text = pin?.let { "${it.sender?.name ?: ""}: ${it.body?.take(90) ?: "вложение"}" } ?: ""
            // The same rule as in updateSelectionUi: the bar shows only outside selection mode and
            // only when a pin exists.
            binding.pinnedBar.visibility = if (!selectionMode && pin != null) View.VISIBLE else View.GONE
        }
    }

    private fun jumpToMessage(id: Long, highlight: Boolean = false) {
        val index = messages.indexOfFirst { it.id == id }
        // A negative index means the message is not loaded, so the list is reloaded with focus on
        // it instead of scrolling.
        if (index < 0) {
            // Сообщение ещё не загружено — перезагружаем с фокусом на нём.
            focusId = id
            loadMessages()
            return
        }
        if (highlight) highlightMessage(id)
        scrollToIndex(index)
    }

    private fun replySelected() {
        val message = selectedMessages().firstOrNull() ?: return
        startReply(message)
        exitSelection()
    }

    private fun forwardSelected() {
        // The selection is captured before the async call, so changes made while the sheet is open
        // do not alter what gets forwarded.
        val selected = selectedMessages()
        if (selected.isEmpty()) return
        lifecycleScope.launch {
            runCatching { Api.chats().chats ?: emptyList() }
                .onSuccess { chats ->
                    val items = chats.map { chat ->
                        SheetMenu.Item(
                            iconRes = if (chat.kind == "group") R.drawable.ic_group
                            else R.drawable.ic_person,
                            title = chat.title ?: "Чат"
                        ) { chooseTopicForForward(chat, selected) }
                    }
                    SheetMenu.show(this@ChatActivity, "Переслать в…", items)
                }
                .onFailure { toast(this@ChatActivity, it.message) }
        }
    }

    /** Для групп с темами показывает выбор темы, для остальных пересылает сразу. */
    internal fun chooseTopicForForward(chat: Chat, selected: List<Message>) {
        if (chat.id <= 0) {
            toast(this, "Чат недоступен")
            return
        }
        if (selected.isEmpty()) return
        // Only a group with topics_enabled == 1 shows a topic picker. A group with topics_enabled
        // 0 is forwarded with a null topic.
        if (chat.kind != "group" || chat.topics_enabled != 1) {
            forwardTo(chat.id, null, selected)
            return
        }
        lifecycleScope.launch {
            runCatching { Api.topics(chat.id).topics ?: emptyList() }
                .onSuccess { topics ->
                    val items = topics.map { topic ->
                        SheetMenu.Item(
                            iconRes = R.drawable.ic_group,
                            title = topic.title ?: "Чат"
                        ) { forwardTo(chat.id, topic.id, selected) }
                    }
                    SheetMenu.show(this@ChatActivity, chat.title ?: "Чат", items)
                }
                .onFailure { toast(this@ChatActivity, it.message) }
        }
    }

    internal fun forwardTo(targetChatId: Int, topicId: Int?, selected: List<Message>) {
        if (targetChatId <= 0 || selected.isEmpty()) return
        lifecycleScope.launch {
            // Messages are sent by id only. On failure the selection stays, so the user can try
            // again.
            runCatching { Api.forward(targetChatId, topicId, selected.map { it.id }) }
                .onSuccess { exitSelection() }
                .onFailure { toast(this@ChatActivity, it.message) }
        }
    }

    private fun pinSelected() {
        val selected = selectedMessages()
        if (selected.isEmpty()) return
        // Pin wins if any selected message is unpinned, and null counts as unpinned. For example,
        // with one pinned and one unpinned message both get pinned, and unpinning happens only
        // when all are pinned.
        val shouldPin = selected.any { it.pinned != true }
        lifecycleScope.launch {
            // All calls share one runCatching, so the first failure skips the remaining messages.
            // Refreshing the pin and leaving selection happen either way.
            runCatching { selected.forEach { Api.pin(chatId, it.id, shouldPin) } }
                .onFailure { toast(this@ChatActivity, it.message) }
            refreshPinned()
            exitSelection()
        }
    }

    private fun saveSelected() {
        val attachments = selectedMessages().flatMap { it.attachments ?: emptyList() }
        if (attachments.isEmpty()) {
            toast(this, "В выбранных сообщениях нет вложений")
            return
        }
        // Only successful saves are counted. For example, if 3 attachments are tried and 2
        // succeed, the toast shows 2.
        val count = attachments.count { Documents.saveToDownloads(this, it) }
        toast(this, if (count > 0) "Сохранено в Загрузки: $count" else "Не удалось сохранить")
        exitSelection()
    }

}
