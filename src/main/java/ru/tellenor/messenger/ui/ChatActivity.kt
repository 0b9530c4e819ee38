/*
 * Runs one chat screen. The adapter's callbacks send taps on profiles, quoted messages, media,
 * files and reactions back into activity methods. The fields hold paging, reply, selection,
 * pending-upload, typing and voice-recording state. Result launchers declared as properties pass
 * camera, gallery, document, video-note and permission results into upload or attach paths. A
 * main-thread handler reloads chat details and then messages, and the companion builds the launch
 * intent.
 */
package ru.tellenor.messenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.PendingFile
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.media.Documents
import ru.tellenor.messenger.net.SseClient

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    /**
     * The lambdas capture the activity when the adapter is built. Selection toggles are ignored
     * unless selection mode is on. A file with no url is passed on with an empty string, and a
     * file with no name gets a fallback label.
     */
    private val adapter = MessageAdapter(
        onOpenProfile = { id -> ContactDialog.show(this, id) },
        onJumpTo = { id -> jumpToMessage(id, true) },
        onToggleSelection = { message -> if (selectionMode) toggleSelection(message) },
        onStartSelection = { message -> enterSelection(message) },
        onOpenPhoto = { list, index -> openPhotos(list, index) },
        onOpenVideo = { attachment -> openVideo(attachment) },
        onOpenFile = { attachment ->
            Documents.download(this, attachment.url ?: "", attachment.name ?: "Файл", attachment.mime)
        },
        onReaction = { message, emoji -> toggleReaction(message, emoji) }
    )

    private var chatId = 0
    private var topicId: Int? = null
    private var peerId: Int? = null
    private var chat: Chat? = null
    private var messages: MutableList<Message> = mutableListOf()
    private var loading = false
    private var hasMore = false
    private var focusId: Long? = null
    private var replyTo: Message? = null
    private val pending = mutableListOf<Attachment>()
    private var uploading = 0
    private val pendingFiles = mutableMapOf<Int, PendingFile>()
    private var meId = 0
    private val deliveredSent = mutableSetOf<Long>()
    private var newMessages = 0
    private var lastReadSent = 0L
    private val typingUsers = mutableMapOf<Int, Pair<String, String>>()
    private var lastTypingSent = 0L
    private var sse: SseClient? = null
    private var pinned: Message? = null
    private var baseSubtitle = ""

    private var selectionMode = false
    /**
     * A linked set keeps selected message ids in the order they were picked and stores each id
     * only once.
     */
    private val selectedIds = linkedSetOf<Long>()

    private var cameraFile: File? = null
    private var videoFile: File? = null
    private var videoNoteMode = false

    private var recording: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    private var recordLocked = false
    private var recordTimer: Runnable? = null
    private var micDownY = 0f

    /**
     * These launchers are created as property initializers because registerForActivityResult must
     * be called before the activity reaches the started state. The camera and video launchers read
     * the file fields that were set before launch.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraFile?.let { handlePhotoFile(it) }
    }
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uploadPickedImages(uris)
    }
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) handleFileUri(uri)
    }
    private val takeVideo = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok) videoFile?.let { handleVideoFile(it) }
    }
    private val videoNoteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        sendTyping("")
        if (result.resultCode == Activity.RESULT_OK) {
            val path = result.data?.getStringExtra("path")
            val duration = result.data?.getIntExtra("duration", 0) ?: 0
            // A missing or empty path is dropped without a toast. Only a path pointing to a
            // missing or zero-length file shows the warning.
            if (!path.isNullOrEmpty()) {
                val file = File(path)
                if (file.isFile && file.length() > 0L) {
                    // A missing duration extra reads as 0, and a negative value such as -3 is
                    // raised to 0 before upload.
                    uploadFile(file, "video_note", "video/mp4", duration = duration.coerceAtLeast(0), compress = true)
                } else toast("Видеокружок не записан")
            }
        }
    }
    private val voicePermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) startVoice() else toast("Нужно разрешение на микрофон")
    }
    private val videoNotePermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) launchVideoNote() else toast("Нужны разрешения камеры и микрофона")
    }
    // An empty result means nothing had to be requested, so the sheet opens as well
    private val mediaPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it } || grants.isEmpty()) openAttachSheet()
        else if (grants.isNotEmpty()) toast("Нужно разрешение на доступ к фото")
    }

    private val reloadHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable is posted to a handler on the main looper, so both loads start on the UI
     * thread.
     */
    private val reloadRunnable = Runnable {
        loadChat()
        loadMessages()
    }

    companion object {
        const val EXTRA_CHAT_ID = "chat_id"
        const val EXTRA_TOPIC_ID = "topic_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FOCUS = "focus"

        /**
         * Absent values are written as zeros. For example, intent(ctx, 5, null, "A") puts topic_id
         * 0 and focus 0L, so the reading side must treat 0 as no topic and no focus message.
         */
        fun intent(context: Context, chatId: Int, topicId: Int?, title: String?, focusMessageId: Long? = null): Intent =
            Intent(context, ChatActivity::class.java)
                .putExtra(EXTRA_CHAT_ID, chatId)
                .putExtra(EXTRA_TOPIC_ID, topicId ?: 0)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FOCUS, focusMessageId ?: 0L)
    }
}
