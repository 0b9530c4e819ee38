/*
 * Runs the chat screen's composer. Media from the camera, gallery, video capture or document
 * picker is compressed or copied into the cache and passed to uploadFile, while the draft's
 * attachments are held in pending and pendingFiles. send adds an optimistic bubble to messages and
 * posts the message. On success it swaps the bubble, found by clientUuid, for the server copy and
 * caches that copy. On failure it queues the text and files in Outbox for OutboxScheduler. The
 * uploading counter blocks sending while uploads run, and the whole messages list is resubmitted
 * to adapter after every change.
 */
package ru.tellenor.messenger.ui

import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.loadAttachment
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.Outbox
import ru.tellenor.messenger.data.OutboxEntry
import ru.tellenor.messenger.data.PendingFile
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.media.Documents
import ru.tellenor.messenger.media.ImageCompress
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.work.OutboxScheduler

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private var chatId = 0
    private var topicId: Int? = null

    private val adapter = MessageAdapter()
    /**
     * Holds the chat's messages in display order and is passed whole to adapter.submit after each
     * change; optimistic entries carry negative ids.
     */
    private var messages = mutableListOf<Message>()
    private var replyTo: Message? = null
    /**
     * Reset to zero whenever the user sends, before updateJumpButton runs.
     */
    private var newMessages = 0

    // прикреплённые к черновику вложения (загружены, ждут отправки)
    private val pending = mutableListOf<Attachment>()
    // id вложения -> недостающие поля для отправки
    private val pendingFiles = mutableMapOf<Int, PendingFile>()
    /**
     * Counts uploads still in flight; send refuses to run while it is above zero.
     */
    private var uploading = 0

    /**
     * Holds the capture target between launch and result, because the TakePicture and CaptureVideo
     * contracts return only a success flag.
     */
    private var cameraFile: File? = null
    private var videoFile: File? = null

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile ?: return@registerForActivityResult
        if (ok) handlePhotoFile(file)
    }

    /**
     * Each picked item is handled on its own, so several images compress in parallel coroutines.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { handleImageUri(it) }
    }

    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { handleFileUri(it) }
    }

    private val takeVideo = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val file = videoFile ?: return@registerForActivityResult
        if (ok) handleVideoFile(file)
    }

    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        // Text is trimmed, so whitespace-only text with no attachments sends nothing.
        if (text.isEmpty() && pending.isEmpty()) return
        if (uploading > 0) { toast("Дождитесь загрузки вложения"); return }

        val ids = pending.map { it.id }
        // Only attachments with a pendingFiles entry reach the outbox entry; the others are still
        // sent by id.
        val files = pending.mapNotNull { pendingFiles[it.id] }
        // превью вложений для оптимистичного пузыря
        val previews = ids.mapNotNull { id ->
            pendingFiles[id]?.let {
                Attachment(id, it.kind, it.name, it.mime,
                    File(it.path).length(), it.width, it.height, it.duration_ms,
                    localPath = it.path)
            }
        }

        // One uuid ties the optimistic bubble to the server reply and to any outbox entry.
        val clientUuid = UUID.randomUUID().toString()
        // replyTo is captured here because clearReply below resets it.
        val reply = replyTo
        binding.etMessage.setText("")
        clearReply()

        // оптимистичный пузырь
        val optimistic = Message(
            id = -System.currentTimeMillis(), chatId = chatId, topicId = topicId,
            kind = if (ids.isEmpty()) "text" else "file", text = text,
            user = Session.user(), createdAt = nowIso(), attachments = previews.ifEmpty { null },
            clientUuid = clientUuid, pending = true,
        )
        messages.add(optimistic)
        adapter.submit(messages)
        newMessages = 0
        updateJumpButton()
        scrollBottom()

        lifecycleScope.launch {
            try {
                val resp = Api.sendMessage(chatId, text, clientUuid, topicId, reply?.id, null, ids)
                // The bubble is removed whatever the response, so a reply without a message leaves
                // nothing in its place.
                messages.removeAll { it.clientUuid == clientUuid }
                resp.message?.let { Cache.saveMessage(chatId, topicId, it); messages.add(it) }
                adapter.submit(messages); scrollBottom(smooth = true)
                // The draft is cleared only after the request settles, on both the success and the
                // failure path.
                clearPending()
            } catch (e: Exception) {
                // A cancelled coroutine, as when the activity is destroyed, exits without queuing
                // and without clearing the draft.
                if (e.isCancellation()) return@launch
                // не отправилось — кладём в очередь
                Outbox.enqueue(OutboxEntry(
                    chatId = chatId, topicId = topicId, text = text,
                    replyToId = reply?.id, clientUuid = clientUuid, pendingFiles = files,
                    createdAt = nowIso(),
                ))
                // Asks for a background retry of the queued entry.
                OutboxScheduler.schedule(this@ChatActivity)
                toast("Нет связи — сообщение в очереди")
                clearPending()
            }
        }
    }

    private fun clearPending() {
        pending.clear(); pendingFiles.clear(); renderAttachments(); updateComposer()
    }

    /**
     * Rebuilds the whole strip from pending on every call; thumbnails are 68dp squares, so a
     * density of 2.0 gives 136 px.
     */
    private fun renderAttachments() {
        binding.attachRow.removeAllViews()
        binding.attachStrip.visibility = if (pending.isEmpty()) View.GONE else View.VISIBLE
        val density = resources.displayMetrics.density
        val size = (68 * density).toInt()

        for (a in pending) {
            val pf = pendingFiles[a.id]
            val frame = FrameLayout(this).apply {
                background = getDrawable(R.drawable.bg_thumb)
                clipToOutline = true
            }
            // Only photos with a local file show the image itself; other kinds, and photos without
            // a pendingFiles entry, show a padded icon.
            if (a.kind == "photo" && pf != null) {
                val iv = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                iv.loadAttachment(pf.path)
                frame.addView(iv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
            } else {
                val iv = ImageView(this).apply { setIcon(iconForKind(a.kind), R.color.accent) }
                val pad = (18 * density).toInt()
                iv.setPadding(pad, pad, pad, pad)
                frame.addView(iv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
            }
            // кнопка удаления
            val close = ImageView(this).apply {
                setIcon(R.drawable.ic_close, R.color.text)
                background = getDrawable(R.drawable.bg_circle)
                backgroundTintList = ColorStateList.valueOf(getColor(R.color.surface3))
                val p = (3 * density).toInt(); setPadding(p, p, p, p)
                setOnClickListener {
                    // Removal drops both the attachment and its file record, then redraws;
                    // uploading is not touched.
                    pending.remove(a); pendingFiles.remove(a.id)
                    renderAttachments()
                }
            }
            val csize = (20 * density).toInt()
            frame.addView(close, FrameLayout.LayoutParams(csize, csize, Gravity.END or Gravity.TOP).apply {
                setMargins(0, (4 * density).toInt(), (4 * density).toInt(), 0)
            })

            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginEnd = (8 * density).toInt()
            binding.attachRow.addView(frame, lp)
        }
        updateComposer()
    }

    /**
     * null and unknown kinds fall through to the generic file icon.
     */
    private fun iconForKind(kind: String?): Int = when (kind) {
        "video", "video_note" -> R.drawable.ic_videocam
        "voice" -> R.drawable.ic_mic
        else -> R.drawable.ic_file
    }

    /**
     * Each item starts its own capture or picker flow, and every flow ends in uploadFile.
     */
    private fun showAttachMenu() {
        SheetMenu.show(this, "Прикрепить", listOf(
            SheetMenu.Item(R.drawable.ic_camera, "Сделать фото") { takePhoto() },
            SheetMenu.Item(R.drawable.ic_gallery, "Галерея") { pickImages.launch("image/*") },
            SheetMenu.Item(R.drawable.ic_videocam, "Видео") { startVideoCapture() },
            SheetMenu.Item(R.drawable.ic_file, "Файл") { pickFile.launch(arrayOf("*/*")) },
            SheetMenu.Item(R.drawable.ic_video_note, "Видеокружок") { openVideoNote() },
        ))
    }

    /**
     * A random name under cacheDir/camera keeps each shot separate, and the file is shared with
     * the camera app through the packageName.fileprovider authority.
     */
    private fun takePhoto() {
        val f = File(cacheDir, "camera/photo_${UUID.randomUUID()}.jpg")
        f.parentFile?.mkdirs(); cameraFile = f
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        takePicture.launch(uri)
    }

    private fun handlePhotoFile(file: File) {
        lifecycleScope.launch {
            // When compression returns null, the photo is dropped with no message.
            val c = ImageCompress.fromFile(this@ChatActivity, file) ?: return@launch
            uploadFile(c.file, "photo", "image/jpeg", c.width, c.height, null, c.thumb, null, true)
        }
    }

    private fun handleImageUri(uri: Uri) {
        lifecycleScope.launch {
            val c = ImageCompress.fromUri(this@ChatActivity, uri) ?: return@launch
            uploadFile(c.file, "photo", "image/jpeg", c.width, c.height, null, c.thumb, null, true)
        }
    }

    /**
     * Runs on the calling thread and copies the document into the cache before uploading; the name
     * falls back to "file" and the mime type to application/octet-stream.
     */
    private fun handleFileUri(uri: Uri) {
        val name = queryName(uri) ?: "file"
        val file = Documents.copyToCache(this, uri, name)
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        uploadFile(file, "file", mime, null, null, null, null, name, true)
    }

    private fun startVideoCapture() {
        val f = File(cacheDir, "camera/video_${UUID.randomUUID()}.mp4")
        f.parentFile?.mkdirs(); videoFile = f
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        takeVideo.launch(uri)
    }

    /**
     * Recorded video goes up as is with video/mp4, without width, height or duration.
     */
    private fun handleVideoFile(file: File) =
        uploadFile(file, "video", "video/mp4", null, null, null, null, null, true)

}
