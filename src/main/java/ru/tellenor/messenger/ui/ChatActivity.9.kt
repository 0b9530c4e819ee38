/*
 * Handles message actions on one chat screen: a long-press menu for a single message, a bottom
 * menu for a multi-message selection, a reply bar, a composer that swaps its send and mic buttons,
 * throttled typing broadcasts and an attachment sheet that first needs permission to read images.
 * The fields selectedIds, replyTo and pending hold the selection, reply and queued-attachment
 * state, and they decide which menu items and buttons appear. Deleting, sending stickers,
 * uploading images and typing updates all run as coroutines on lifecycleScope. The companion
 * builds the launch Intent and stores a missing topic id or focus id as zero.
 */
package ru.tellenor.messenger.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.net.Api

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    /**
     * meId and chatId start at 0, and sendTyping does nothing while chatId is 0 or below.
     */
    private var meId = 0
    private var chatId = 0
    private var topicId: Int? = null
    private var chat: Chat? = null
    /**
     * Selected message ids, kept in insertion order; the size of this set, not of the resolved
     * message list, decides whether editing is offered.
     */
    private val selectedIds = linkedSetOf<Long>()
    private var replyTo: Message? = null
    private val pending = mutableListOf<Attachment>()
    /**
     * Time in ms of the last "typing" broadcast, or 0 before any typing and after the stop signal
     * has gone out.
     */
    private var lastTypingSent = 0L

    private lateinit var pickImages: ActivityResultLauncher<String>
    private lateinit var pickFile: ActivityResultLauncher<Array<String>>
    private lateinit var mediaPermission: ActivityResultLauncher<Array<String>>

    private fun showSelectionMore() {
        val msgs = selectedMessages()
        val items = mutableListOf<SheetMenu.Item>()
        // copy text (one or several)
        items.add(SheetMenu.Item(R.drawable.ic_copy, "Копировать текст") { copySelected() })
        // edit only when exactly one own text message
        if (selectedIds.size == 1) {
            // If the single selected id resolves to no message, firstOrNull yields null and no
            // edit item is added.
            msgs.firstOrNull()?.let { m ->
                if (m.sender?.id == meId && !m.pending && !m.body.isNullOrEmpty()) {
                    items.add(SheetMenu.Item(R.drawable.ic_edit, "Изменить", action = {
                        edit(m); exitSelection()
                    }))
                }
            }
        }
        // delete for all — own messages, or anything if moderator
        val deletable = msgs.all { it.sender?.id == meId || canModerate() }
        if (deletable && msgs.isNotEmpty()) {
            items.add(SheetMenu.Item(R.drawable.ic_delete, "Удалить", destructive = true, action = { deleteSelected() }))
        }
        SheetMenu.show(this, null, items)
    }

    private fun copySelected() {
        // Null and blank bodies are dropped before joining, so bodies "a", null and "b" are copied
        // as "a\nb".
        val text = selectedMessages().mapNotNull { it.body?.takeIf { b -> b.isNotBlank() } }.joinToString("\n")
        // The selection stays active when there is nothing to copy; only a successful copy exits
        // it.
        if (text.isEmpty()) { toast("Нет текста для копирования"); return }
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Сообщения", text))
        toast("Скопировано")
        exitSelection()
    }

    private fun deleteSelected() {
        val msgs = selectedMessages()
        if (msgs.isEmpty()) return
        SheetMenu.confirm(
            this,
            title = "Удалить сообщения",
            message = "Удалить выбранные сообщения (${msgs.size}) у всех участников?",
            confirmText = "Удалить",
        ) { lifecycleScope.launch { deleteSelectedMessages(msgs, this@ChatActivity) } }
    }

    private fun canModerate(): Boolean {
        val c = chat ?: return false
        // Any direct chat, or a group role of owner or admin, counts as moderation rights; a null
        // chat grants none.
        return c.kind == "direct" || c.my_role == "owner" || c.my_role == "admin"
    }

    private fun clearReply() {
        replyTo = null
        binding.replyBar.visibility = View.GONE
    }

    // --- adaptive send / mic composer ---
    private fun updateComposer() {
        // Queued attachments count as content, so the send button stays visible even when the text
        // field is empty.
        val hasText = !binding.etMessage.text.isNullOrBlank() || pending.isNotEmpty()
        binding.btnSend.visibility = if (hasText) View.VISIBLE else View.GONE
        binding.btnMic.visibility = if (hasText) View.GONE else View.VISIBLE
    }

    // --- typing presence broadcast ---
    private fun onTypingChanged(text: String) {
        val now = System.currentTimeMillis()
        if (text.isNotBlank()) {
            // Sends at most one broadcast per 2500 ms while the text is non-blank; keystrokes at
            // 0, 1000 and 2600 ms send only at 0 and 2600.
            if (now - lastTypingSent < 2500) return
            lastTypingSent = now
            sendTyping("typing")
        } else if (lastTypingSent > 0) {
            lastTypingSent = 0
            sendTyping("")
        }
    }

    private fun sendTyping(action: String) {
        if (chatId <= 0) return
        // runCatching discards any failure of the typing call, so it never reaches the user.
        lifecycleScope.launch { runCatching { Api.setTyping(chatId, action, topicId) } }
    }

    // --- attach sheet ---
    private fun openAttachSheet() {
        // Without the permission, only the request is launched and the sheet does not open, so the
        // user has to open it again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            mediaPermission.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
            return
        }
        AttachSheet(
            this,
            onImages = { uris -> uploadPickedImages(uris) },
            onCamera = { takePhoto() },
            onGallery = { pickImages.launch("image/*") },
            onFile = { pickFile.launch(arrayOf("*/*")) },
            onVideoNote = { openVideoNote() },
        ).show()
    }

    internal fun sendSticker(item: StickerSheet.AssetItem) { lifecycleScope.launch { sendStickerMessage(item, this@ChatActivity) } }

    private fun uploadPickedImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        lifecycleScope.launch { uploadImages(uris, this@ChatActivity) }
    }

    private fun showMessageMenu(m: Message) {
        // A message that is still pending is not treated as own, so it gets neither the edit item
        // nor the delete item here.
        val own = m.sender?.id == meId && !m.pending
        val deleted = !m.deleted_at.isNullOrEmpty()
        val items = mutableListOf<SheetMenu.Item>()

        items.add(SheetMenu.Item(R.drawable.ic_reply, "Ответить") { startReply(m) })
        items.add(SheetMenu.Item(R.drawable.ic_smile, "Реакция") {
            SheetMenu.showReactions(this, reactionCallback(this, m))
        })
        items.add(SheetMenu.Item(R.drawable.ic_forward, "Переслать") { forward(m) })
        if (own && !deleted && !m.body.isNullOrEmpty()) {
            items.add(SheetMenu.Item(R.drawable.ic_edit, "Изменить") { edit(m) })
        }
        // A null pinned flag counts as unpinned, so the item offers pinning and passes true.
        items.add(SheetMenu.Item(R.drawable.ic_pin, if (m.pinned == true) "Открепить" else "Закрепить") {
            setPin(m, m.pinned != true)
        })
        if (own) {
            items.add(SheetMenu.Item(R.drawable.ic_delete, "Удалить", destructive = true, action = { delete(m) }))
        }
        SheetMenu.show(this, null, items)
    }

    private fun startReply(m: Message) {
        replyTo = m
        // An empty or null body is shown as "вложение", and a missing sender name as an empty
        // string.
        val body = m.body?.takeIf { it.isNotEmpty() } ?: "вложение"
        binding.tvReply.text = "${m.sender?.name ?: ""}: $body"
        binding.replyBar.visibility = View.VISIBLE
        binding.etMessage.requestFocus()
    }

    companion object {
        /**
         * A null topicId or focusMessageId is stored as 0 or 0L, so whoever reads these extras
         * sees zero, not absence.
         */
        fun intent(context: Context, chatId: Int, topicId: Int?, title: String?, focusMessageId: Long? = null): Intent =
            Intent(context, ChatActivity::class.java)
                .putExtra("chat_id", chatId)
                .putExtra("topic_id", topicId ?: 0)
                .putExtra("title", title)
                .putExtra("focus", focusMessageId ?: 0L)
    }
}
