/*
 * Runs one chat screen. The adapter's callbacks send taps on profiles, quoted messages, media,
 * files and reactions back into activity methods. The fields hold paging, reply, selection,
 * pending-upload, typing and voice-recording state. Result launchers declared as properties pass
 * camera, gallery, document, video-note and permission results into upload or attach paths. A
 * main-thread handler reloads chat details and then messages, and the companion builds the launch
 * intent.
 */
package ru.tellenor.messenger.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.avatarUrl
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.loadAttachment
import ru.tellenor.messenger.core.loadAvatar
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.Outbox
import ru.tellenor.messenger.data.OutboxEntry
import ru.tellenor.messenger.data.PendingFile
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.media.Documents
import ru.tellenor.messenger.media.ImageCompress
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.net.SseClient
import ru.tellenor.messenger.net.SseEvent
import ru.tellenor.messenger.work.OutboxScheduler

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    /**
     * The lambdas capture the activity when the adapter is built. A tap toggles selection in
     * selection mode and otherwise opens the message menu. A file with no url is passed on with an empty string, and a
     * file with no name gets a fallback label.
     */
    private val adapter = MessageAdapter(
        onProfile = { id -> ContactDialog.show(this, id) },
        onReplyJump = { id -> jumpToMessage(id, true) },
        onClick = { message -> if (selectionMode) toggleSelection(message) else showMessageMenu(message) },
        onLongPress = { message -> enterSelection(message) },
        onOpenPhotos = { list, index -> openPhotos(list, index) },
        onOpenVideo = { attachment -> openVideo(attachment) },
        onFile = { attachment ->
            Documents.download(this, attachment.url ?: "", attachment.name ?: "Файл", attachment.mime)
        },
        onReaction = { message, emoji -> toggleReaction(message, emoji) }
    )

    /**
     * chatId and topicId are passed together to every Cache call and to the Api calls that read,
     * send, mark read or announce typing in this chat's messages.
     * meId and chatId start at 0, and sendTyping does nothing while chatId is 0 or below.
     */
    internal var chatId = 0
    private var topicId: Int? = null
    /** другой участник (для открытия профиля); null если группа/неизвестен */
    private var peerId: Int? = null
    private var chat: Chat? = null
    /**
     * Holds the chat's messages in display order and is passed whole to adapter.submit after each
     * change; optimistic entries carry negative ids.
     */
    private var messages: MutableList<Message> = mutableListOf()
    private var loading = false
    private var hasMore = false
    /**
     * One-shot target to highlight and scroll to after the next server refresh; reset to null once
     * handled.
     * jumpToMessage sets this before reloading when the target message is not yet in the list.
     */
    private var focusId: Long? = null
    private var replyTo: Message? = null
    // прикреплённые к черновику вложения (загружены, ждут отправки)
    /**
     * Attachments already uploaded for this chat; uploadOne adds to it after the server returns an
     * attachment.
     */
    private val pending = mutableListOf<Attachment>()
    /**
     * Counts uploads still in flight; send refuses to run while it is above zero.
     * Count of uploads in flight; the progress bar stays visible while it is above zero.
     */
    private var uploading = 0
    // id вложения -> недостающие поля для отправки
    /**
     * Keyed by attachment id and holding the local absolute path, so uploadOne can refuse to
     * upload the same file again while it is still pending.
     */
    private val pendingFiles = mutableMapOf<Int, PendingFile>()
    private var meId = 0
    /**
     * Ids whose delivery receipt has already been sent, so each message is receipted at most once
     * while this activity lives.
     */
    private val deliveredSent = mutableSetOf<Long>()
    /**
     * Counts incoming messages that arrived while the user was reading history.
     * Reset to zero whenever the user sends, before updateJumpButton runs.
     */
    private var newMessages = 0
    /**
     * Highest id already reported as read; markRead does nothing until a larger id is loaded.
     */
    private var lastReadSent = 0L
    /**
     * Keys are user ids and values are (display name, typing action) pairs. mutableMapOf keeps
     * insertion order, so updateSubtitle's lastOrNull picks the most recently added typer.
     */
    // user id -> (display name, typing action)
    private val typingUsers = mutableMapOf<Int, Pair<String, String>>() // uid → (имя, вид)
    /**
     * Time in ms of the last "typing" broadcast, or 0 before any typing and after the stop signal
     * has gone out.
     */
    private var lastTypingSent = 0L
    private var sse: SseClient? = null
    private var pinned: Message? = null
    /**
     * Status shown when nobody is typing. It is empty until loadChat sets it.
     */
    private var baseSubtitle = ""

    private var selectionMode = false
    /**
     * A linked set keeps selected message ids in the order they were picked and stores each id
     * only once.
     * LinkedHashSet keeps selection order and drops duplicate ids.
     * A linked set keeps ids in insertion order. Only ids greater than 0 are ever added.
     * Selected message ids, kept in insertion order; the size of this set, not of the resolved
     * message list, decides whether editing is offered.
     */
    private val selectedIds = linkedSetOf<Long>()

    /**
     * Holds the capture target between launch and result, because the TakePicture and CaptureVideo
     * contracts return only a success flag.
     */
    private var cameraFile: File? = null
    private var videoFile: File? = null
    private var videoNoteMode = false

    private var recording: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    private var recordLocked = false
    /**
     * Runnable that reposts itself every 500 ms while a voice recording runs.
     */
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
    /**
     * Each picked item is handled on its own, so several images compress in parallel coroutines.
     */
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
        // Both a success result and a "path" extra are needed; a cancelled or empty result
        // uploads nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            val path = result.data?.getStringExtra(VideoNoteActivity.EXTRA_PATH)
            val duration = result.data?.getIntExtra(VideoNoteActivity.EXTRA_DURATION, 0) ?: 0
            // A missing or empty path is dropped without a toast. Only a path pointing to a
            // missing or zero-length file shows the warning.
            if (!path.isNullOrEmpty()) {
                val file = File(path)
                if (file.isFile && file.length() > 0L) {
                    // A missing duration extra reads as 0, and a negative value such as -3 is
                    // raised to 0 before upload.
                    // The clip is uploaded as kind "video_note" and sent as soon as the upload
                    // succeeds.
                    uploadFile(file, "video_note", "video/mp4", duration = duration.coerceAtLeast(0), autoSend = true)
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

    /**
     * Runs on the main looper and is shared by the debounced reload and the typing expiry tasks.
     */
    private val reloadHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable is posted to a handler on the main looper, so both loads start on the UI
     * thread.
     */
    private val reloadRunnable = Runnable {
        loadChat()
        loadMessages()
    }

    /**
     * intent() writes 0 for a null topic and 0L for a null focus, so readers must treat 0 as
     * absent.
     * An absent topic or focus id is stored as 0, so whoever reads these extras must treat 0
     * as none.
     * Null topicId and focusMessageId are stored as 0 and 0L, so a reader of the extras cannot
     * tell a missing value from zero; for example, topicId = null gives "topic_id" = 0.
     * A null topicId or focusMessageId is stored as 0 or 0L, so the code that reads these
     * extras must treat 0 as "none". For example, intent(ctx, 5, null, "A") puts topic_id=0
     * and focus=0.
     * A null topicId or focusMessageId is stored as 0 or 0L, so whoever reads these extras
     * sees zero, not absence.
     * intent() writes 0 for a null topic or focus id, so 0 is the no-value marker under those
     * two keys.
     */
    companion object {
        const val EXTRA_CHAT_ID = "chat_id"
        const val EXTRA_TOPIC_ID = "topic_id"
        const val EXTRA_TITLE = "title"
        /** id сообщения, к которому проскроллить после открытия (0 = не задан). */
        const val EXTRA_FOCUS = "focus"

        /** Интент на чат. topicId = null — весь чат; иначе — чат с фильтром по теме.
         *  [focusMessageId] — сообщение, к которому проскроллить. */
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

    /*
     * Runs one chat screen: onCreate reads the chat, topic and focus ids from the launching intent,
     * wires the message list, composer, microphone gesture, selection toolbar and back handling, then
     * loads the chat and its messages. A server-sent event client exists only between onStart and
     * onStop, so live events arrive only while the screen is visible. The microphone touch listener
     * shares recording, recordLocked, micDownY and videoNoteMode with the recording helpers. The
     * scroll listener uses hasMore and loading to decide when to call loadOlder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatId = intent.getIntExtra(EXTRA_CHAT_ID, 0)
        // A missing extra reads as 0, so 0 or a negative id becomes null: topic_id 5 stays 5, an
        // absent extra gives null.
        topicId = intent.getIntExtra(EXTRA_TOPIC_ID, 0).let { if (it <= 0) null else it }
        // Same mapping as topicId, read as a Long, so an absent or non-positive focus gives null.
        focusId = intent.getLongExtra(EXTRA_FOCUS, 0).let { if (it <= 0) null else it }
        // Falls back to 0 when Session has no user, and this value is handed to the adapter below.
        meId = Session.user()?.id ?: 0

        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root, binding.composerBar)

        binding.tvTitle.text = intent.getStringExtra(EXTRA_TITLE) ?: "Чат"

        adapter.meId = meId
        binding.rvMessages.layoutManager = LinearLayoutManager(this)
        binding.rvMessages.adapter = adapter
        (binding.rvMessages.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false

        binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = binding.rvMessages.layoutManager as LinearLayoutManager
                // Older history is requested once the first visible row is position 0, 1 or 2, and
                // only while hasMore is set and loading is clear, so repeated scroll callbacks do
                // not start parallel loads.
                if (lm.findFirstVisibleItemPosition() <= 2 && hasMore && !loading) loadOlder()
                updateJumpButton()
            }
        })

        binding.btnBack.setOnClickListener { finish() }
        binding.btnInfo.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java).putExtra(InfoActivity.EXTRA_CHAT_ID, chatId))
        }
        binding.btnPins.setOnClickListener { showPins() }
        binding.btnJump.setOnClickListener {
            // The unseen counter is cleared before updateJumpButton runs, so the button reflects
            // zero new messages before the list scrolls to the bottom.
            newMessages = 0
            updateJumpButton()
            scrollBottom(true)
        }
        binding.btnCancelReply.setOnClickListener { clearReply() }

        binding.btnAttach.setOnClickListener { openAttachSheet() }
        // A long press offers the plain menu, the only way to a recorded video.
        binding.btnAttach.setOnLongClickListener { showAttachMenu(); true }
        binding.btnStickers.setOnClickListener {
            StickerSheet(this, StickerSelectionListener(this)).show()
        }

        binding.btnSend.setOnClickListener { send() }
        binding.etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateComposer()
                onTypingChanged(s?.toString() ?: "")
            }
        })

        // Микрофон: короткое нажатие переключает режим голос/видео-кружок,
        // удержание начинает запись, свайп вверх фиксирует, отмена касания прерывает запись.
        var longPressed = false
        // Fires only if the finger stays down for the 350 ms delay posted on ACTION_DOWN, and sets
        // longPressed so the release branch knows a hold happened.
        val longPressRunnable = Runnable {
            longPressed = true
            if (videoNoteMode) openVideoNote() else startVoiceHeld()
        }
        binding.btnMic.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    longPressed = false
                    micDownY = ev.rawY
                    v.isPressed = true
                    // UP and CANCEL remove this callback, so a release within 350 ms leaves
                    // longPressed false and counts as a tap that toggles the mode.
                    binding.root.postDelayed(longPressRunnable, 350)
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    if (recording != null && !videoNoteMode && !recordLocked) {
                        val density = resources.displayMetrics.density
                        // The lock threshold is 60 dp converted to pixels; with density 3 the
                        // finger must move more than 180 px above the touch-down point.
                        if (micDownY - ev.rawY > 60 * density) {
                            recordLocked = true
                            binding.tvRecording.text = "Запись — отпустите для отправки"
                        }
                    }
                }
                android.view.MotionEvent.ACTION_UP -> {
                    binding.root.removeCallbacks(longPressRunnable)
                    v.isPressed = false
                    if (longPressed) {
                        // Releasing a hold sends only an unlocked voice recording. A locked one
                        // keeps running until the stop or cancel button, and video-note mode is
                        // left to openVideoNote.
                        if (!videoNoteMode && !recordLocked) stopVoice(true)
                    } else {
                        toggleMicMode()
                    }
                }
                android.view.MotionEvent.ACTION_CANCEL -> {
                    binding.root.removeCallbacks(longPressRunnable)
                    v.isPressed = false
                    // A cancelled gesture discards an unlocked voice recording by passing false
                    // instead of sending it.
                    if (longPressed && !videoNoteMode && !recordLocked) stopVoice(false)
                }
            }
            // Every event is consumed, so the view gets no click of its own, and taps are handled
            // only through toggleMicMode.
            true
        }
        binding.btnStopRecord.setOnClickListener { stopVoice(true) }
        binding.btnCancelRecord.setOnClickListener { stopVoice(false) }
        // Sets the composer state once before any text is typed.
        updateComposer()

        // выбор сообщений
        binding.btnSelClose.setOnClickListener { exitSelection() }
        binding.btnSelReply.setOnClickListener { replySelected() }
        binding.btnSelForward.setOnClickListener { forwardSelected() }
        binding.btnSelPin.setOnClickListener { pinSelected() }
        binding.btnSelSave.setOnClickListener { saveSelected() }
        binding.btnSelMore.setOnClickListener { showSelectionMore() }
        binding.pinnedBar.setOnClickListener {
            pinned?.let { jumpToMessage(it.id) }
        }

        // системный «назад» закрывает выбор, а не выходит из чата
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (selectionMode) exitSelection()
                else {
                    // Disabling this callback before dispatching again lets the default back
                    // action run; without it the dispatcher would call this same handler again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // The chat is loaded first, then its messages.
        loadChat()
        loadMessages()
    }

    override fun onStart() {
        super.onStart()
        // A new client is built on every start, because onStop stops the previous one and clears
        // sse.
        val s = SseClient({ onSseEvent(it) })
        s.start()
        sse = s
    }

    override fun onStop() {
        // An empty typing value is sent on leaving, as the closing typing update.
        sendTyping("")
        sse?.stop()
        sse = null
        // Drops any pending posts of reloadRunnable so none run after the screen stops.
        reloadHandler.removeCallbacks(reloadRunnable)
        super.onStop()
    }

    override fun onDestroy() {
        // Passes false, as the cancel paths do, so a recording still open when the screen is
        // destroyed is not sent.
        stopVoice(false)
        super.onDestroy()
    }

    /*
     * Shows a single chat screen. The companion builds the launch intent and packs chat, topic, title
     * and focus message into extras. loadChat fetches the chat on lifecycleScope and fills the header
     * with the title, avatar or initials, the author display mode, the base subtitle and peerId.
     * openPeerProfile relies on peerId, so header clicks do nothing until loadChat succeeds.
     * updateSubtitle shows a typing notice when typingUsers has entries, otherwise baseSubtitle. The
     * adapter's callbacks send reply, edit, delete, tap, reaction and download actions to the
     * activity's handlers.
     */
    private fun loadChat() {
        lifecycleScope.launch {
            // Any failure or a null chat ends silently and leaves the header unchanged.
            val c = runCatching { Api.chat(chatId).chat }.getOrNull() ?: return@launch
            chat = c
            // без подзаголовка темы заголовок — из чата
            if (topicId == null) c.title?.let { binding.tvTitle.text = it }
            adapter.showAuthors = c.kind == "group"
            // аватар чата; fallback — инициалы по заголовку.
            binding.tvChatAvatar.text = initials(c.title)
            // A null or blank URL falls through to the run branch, so only the initials stay
            // visible.
            c.avatarUrl()?.takeIf { it.isNotBlank() }?.let { url ->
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
        typingUsers.values.lastOrNull()?.let { (name, action) ->
            val label = when (action) {
                "voice" -> "записывает голосовое…"
                "video" -> "записывает кружок…"
                else -> "печатает…"
            }
            // A blank name shows the bare action. A "voice" action with a name shows the name followed
            // by "записывает голосовое…".
            binding.tvSubtitle.text = if (name.isNotBlank()) "$name $label" else label
            // Returning here keeps baseSubtitle from overwriting the typing notice.
            return
        }
        binding.tvSubtitle.text = baseSubtitle
    }

    /*
     * Shows one chat's messages in a RecyclerView. loadMessages first fills the list from Cache, then
     * replaces it with a server page, paging back until a pending focus message is found, saves the
     * result to Cache and chooses where to scroll. loadOlder prepends earlier pages to the same list.
     * Both share the loading flag, so only one fetch runs at a time, and both hand messages to adapter
     * via submit. isNearBottom decides whether fresh messages auto-scroll or only raise the
     * newMessages count on the jump button.
     */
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
                val focusIndex = focusId?.let { id -> messages.indexOfFirst { it.id == id } } ?: -1
                // A focus found in the list wins, a focus that was not found falls back to the
                // bottom, and otherwise the scroll depends on where the user was.
                if (focusIndex >= 0) { highlightMessage(focusId!!); scrollToIndex(focusIndex) }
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
            } catch (e: Exception) { if (!e.isCancellation()) toast(e) }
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

    /*
     * Runs one chat screen: the loaded messages sit in a mutable list that MessageAdapter renders, and
     * server-sent events change it. Receipt and read events update the status of the user's own
     * messages in place and resubmit the list. Typing events go into a map that feeds the subtitle.
     * Any other event for this chat, and any chat or topic event, schedules a debounced history
     * reload. markRead reports the highest loaded id and sends delivery receipts for other users'
     * messages.
     */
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
                // Only this chat's events count: every own message with an id up to upto_id becomes
                // read; with upto 50, ids 48 and 50 change and 51 does not.
                if (ev.chat_id != chatId) return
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
                // Events of other chats are dropped. Within this chat, an event is dropped only when
                // both topics are known and differ; a missing topic on either side lets it through.
                if (ev.chat_id != chatId) return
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
                    // apart into a single reloadRunnable run.
                    reloadHandler.removeCallbacks(reloadRunnable)
                    reloadHandler.postDelayed(reloadRunnable, 350L)
                }
            }
        }
    }

    /*
     * Runs the chat screen's composer. Media from the camera, gallery, video capture or document
     * picker is compressed or copied into the cache and passed to uploadFile, while the draft's
     * attachments are held in pending and pendingFiles. send adds an optimistic bubble to messages and
     * posts the message. On success it swaps the bubble, found by clientUuid, for the server copy and
     * caches that copy. On failure it queues the text and files in Outbox for OutboxScheduler. The
     * uploading counter blocks sending while uploads run, and the whole messages list is resubmitted
     * to adapter after every change.
     */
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
                    url = it.path)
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
            id = -System.currentTimeMillis(), chat_id = chatId, topic_id = topicId,
            kind = if (ids.isEmpty()) "text" else "file", body = text,
            sender = Session.user(), created_at = nowIso(), attachments = previews.ifEmpty { null },
            client_uuid = clientUuid, pending = true,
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
                messages.removeAll(ClientUuidMatcher(clientUuid))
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
                    chat_id = chatId, topic_id = topicId, text = text,
                    reply_to_id = reply?.id, client_uuid = clientUuid, files = files,
                    created_at = nowIso(),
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

    private fun openVideoNote() {
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Only the permissions not yet granted are requested; if both are granted, the recorder
        // opens at once.
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) launchVideoNote() else videoNotePermission.launch(missing.toTypedArray())
    }

    private fun launchVideoNote() {
        // The "video" typing status is sent before the capture screen opens.
        sendTyping("video")
        videoNoteLauncher.launch(Intent(this, VideoNoteActivity::class.java))
    }

    /**
     * Returns true only when Api.upload gives back an attachment; a duplicate path, a null result
     * or an exception all give false.
     */
    private suspend fun uploadOne(
        file: File, kind: String, mime: String,
        w: Int? = null, h: Int? = null, duration: Int? = null, thumb: File? = null,
        displayName: String? = null
    ): Boolean {
        // не прикреплять один и тот же файл повторно
        if (pendingFiles.values.any { it.path == file.absolutePath }) return false
        // The counter goes up before the try block so that the finally block always pairs it with
        // exactly one decrement.
        uploading++; binding.uploadProgress.visibility = View.VISIBLE
        return try {
            // A null from Api.upload returns false, and the finally block still runs.
            val att = Api.upload(chatId, file, kind, mime, thumb, w, h, duration, displayName) ?: return false
            pending += att
            pendingFiles[att.id] = PendingFile(file.absolutePath, displayName ?: file.name, mime, kind, w, h, duration)
            true
        } catch (e: Exception) {
            toast(e.message ?: "Не удалось загрузить файл"); false
        } finally {
            // With two uploads in flight, the first to finish brings the count to 1 and the bar
            // stays; only the last one hides it.
            if (--uploading <= 0) binding.uploadProgress.visibility = View.GONE
        }
    }

    internal fun uploadFile(
        file: File, kind: String, mime: String,
        w: Int? = null, h: Int? = null, duration: Int? = null, thumb: File? = null,
        displayName: String? = null, autoSend: Boolean = false
    ) {
        // Runs on lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            if (uploadOne(file, kind, mime, w, h, duration, thumb, displayName)) {
                renderAttachments()
                // The attachment list is rendered before send() so the new attachment is already
                // in the pending list.
                if (autoSend) send()
            }
        }
    }

    private fun queryName(uri: Uri): String? {
        // Only the DISPLAY_NAME column is requested, so index 0 reads it; a null cursor or an
        // empty result gives null.
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }

    private fun toggleVoice() {
        // A second tap while recording ends the recording instead of starting a new one.
        if (recording != null) { stopVoice(true); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            voicePermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        startVoice()
    }

    // ── работа от кнопки микрофона ─────────────────────────────────────────────
    // Удержание: начать запись, если она ещё не идёт.
    private fun startVoiceHeld() {
        // Unlike toggleVoice, a hold while already recording is ignored.
        if (recording != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            voicePermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        startVoice()
    }

    // ── переключатель режима записи ────────────────────────────────────────────
    private fun toggleMicMode() {
        videoNoteMode = !videoNoteMode
        setModeIcon()
        toast(if (videoNoteMode) "Режим: видеокружок" else "Режим: голосовое")
    }

    private fun startVoice() {
        try {
            // A random UUID gives every recording a new file in the cache directory.
            val f = File(cacheDir, "voice_${UUID.randomUUID()}.m4a")
            val r = MediaRecorder(this)
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100); r.setAudioEncodingBitRate(96000)
            // MediaRecorder needs this order: source, format, encoder, output file, then prepare
            // and start; otherwise it throws IllegalStateException, which is caught below.
            r.setOutputFile(f.absolutePath); r.prepare(); r.start()
            // State is stored only after start() succeeds, so a failed start leaves recording
            // null.
            recording = r; recordFile = f; recordStart = System.currentTimeMillis()
            binding.recordBar.visibility = View.VISIBLE
            recordLocked = false
            binding.voiceWave.reset()
            setModeIcon()
            sendTyping("voice")
            recordTimer = object : Runnable {
                override fun run() {
                    // Elapsed whole seconds; for example, 75 000 ms gives 75, shown as "1:15".
                    val sec = ((System.currentTimeMillis() - recordStart) / 1000).toInt()
                    // maxAmplitude is divided by 32767 to map it to the 0..1 range that voiceWave
                    // receives.
                    val amp = try { r.maxAmplitude } catch (_: Throwable) { 0 }
                    binding.voiceWave.push(amp / 32767f)
                    binding.tvRecording.text = "Запись %d:%02d".format(sec / 60, sec % 60)
                    binding.root.postDelayed(this, 500)
                }
            }
            // The first tick runs at once; after that, run() reposts itself every 500 ms.
            binding.root.post(recordTimer!!)
        } catch (e: Exception) { toast("Не удалось начать запись: ${e.message ?: ""}") }
    }

    private fun setModeIcon() {
        if (videoNoteMode) {
            binding.btnMic.setImageResource(R.drawable.ic_video_note)
            // The tint is cleared so the video note icon keeps its own colours.
            binding.btnMic.imageTintList = null
        } else {
            binding.btnMic.setIcon(R.drawable.ic_mic, R.color.text)
        }
    }

    /*
     * Runs one chat screen and keeps its state: the loaded messages, a multi-message selection, the
     * pinned-message bar and an active voice recording. Selection changes go through enterSelection,
     * toggleSelection or exitSelection, and each then calls updateSelectionUi so the bars, the adapter
     * and the button states match selectedIds. The selection actions (reply, forward, pin, save) read
     * selectedMessages() and finish by leaving selection. Forwarding passes from the chat list to
     * chooseTopicForForward and then to forwardTo. Network calls run in lifecycleScope inside
     * runCatching, and any failure appears as a toast.
     */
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
            duration = ms,
            autoSend = true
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

    internal fun jumpToMessage(id: Long, highlight: Boolean = false) {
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
                        ) { ForwardSelectedAction(this@ChatActivity, chat, selected)() }
                    }
                    SheetMenu.show(this@ChatActivity, "Переслать в…", items)
                }
                .onFailure { toast(it.message) }
        }
    }

    /**
     * Выбор темы чата (или общего чата) при пересылке.
     * Для групп с темами показывает выбор темы, для остальных пересылает сразу.
     */
    internal fun chooseTopicForForward(chat: Chat, selected: List<Message>) {
        if (chat.id <= 0) {
            toast("Чат недоступен")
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
            // Any load failure skips the sheet, but cancellation is not toasted. Null topics leave only
            // the general-chat item.
            val topics = try { Api.topics(chat.id).topics ?: emptyList() } catch (e: Exception) { if (!e.isCancellation()) toast(e); return@launch }
            // The request suspends, so the activity may be gone by now.
            if (isFinishing || isDestroyed) return@launch
            try {
                val items = mutableListOf(SheetMenu.Item(R.drawable.ic_group, "Общий чат") { forwardTo(chat.id, null, selected) })
                // Ids of zero or less are skipped; the general chat is offered as topic null.
                topics.filter { it.id > 0 }.forEach { t ->
                    items += SheetMenu.Item(R.drawable.ic_topic, t.title ?: "Тема") { forwardTo(chat.id, t.id, selected) }
                }
                SheetMenu.show(this@ChatActivity, chat.title ?: "Куда переслать", items)
            } catch (e: Exception) { if (!e.isCancellation()) toast("Не удалось открыть список тем") }
        }
    }

    internal fun forwardTo(targetChatId: Int, targetTopicId: Int?, selected: List<Message>) {
        if (targetChatId <= 0 || selected.isEmpty()) return
        lifecycleScope.launch {
            // Messages are sent by id only, one request each; ForwardToTask counts the sent ones and
            // leaves selection.
            runCatching { ForwardToTask(selected, this@ChatActivity, targetChatId, targetTopicId).run() }
                .onSuccess { exitSelection() }
                .onFailure { toast(it.message) }
        }
    }

    private fun pinSelected() {
        val selected = selectedMessages()
        if (selected.isEmpty()) return
        // Pin wins if any selected message is unpinned, and null counts as unpinned. For example,
        // with one pinned and one unpinned message both get pinned, and unpinning happens only
        // when all are pinned.
        val shouldPin = selected.any { it.pinned != true }
        // PinSelectedTask pins each one, counts them, leaves selection and reloads.
        lifecycleScope.launch { PinSelectedTask(selected, this@ChatActivity, shouldPin).run() }
    }

    private fun saveSelected() {
        val attachments = selectedMessages().flatMap { it.attachments ?: emptyList() }
        if (attachments.isEmpty()) {
            toast("В выбранных сообщениях нет вложений")
            return
        }
        // Only successful saves are counted. For example, if 3 attachments are tried and 2
        // succeed, the toast shows 2.
        val count = attachments.count { Documents.saveToDownloads(this, it) }
        toast(if (count > 0) "Сохранено в Загрузки: $count" else "Не удалось сохранить")
        exitSelection()
    }

    /*
     * Handles message actions on one chat screen: a long-press menu for a single message, a bottom
     * menu for a multi-message selection, a reply bar, a composer that swaps its send and mic buttons,
     * throttled typing broadcasts and an attachment sheet that first needs permission to read images.
     * The fields selectedIds, replyTo and pending hold the selection, reply and queued-attachment
     * state, and they decide which menu items and buttons appear. Deleting, sending stickers,
     * uploading images and typing updates all run as coroutines on lifecycleScope. The companion
     * builds the launch Intent and stores a missing topic id or focus id as zero.
     */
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
            items.add(SheetMenu.Item(R.drawable.ic_delete, "Удалить", destructive = true, action = { confirmDeleteSelected() }))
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

    private fun confirmDeleteSelected() {
        val msgs = selectedMessages()
        if (msgs.isEmpty()) return
        SheetMenu.confirm(
            this,
            title = "Удалить сообщения",
            message = "Удалить выбранные сообщения (${msgs.size}) у всех участников?",
            confirmText = "Удалить",
        ) { lifecycleScope.launch { deleteSelected(msgs) } }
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
        val hasContent = !binding.etMessage.text.isNullOrBlank() || pending.isNotEmpty()
        binding.btnSend.visibility = if (hasContent) View.VISIBLE else View.GONE
        binding.btnMic.visibility = if (hasContent) View.GONE else View.VISIBLE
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
        // Without the permission, only the request is launched; its callback opens the sheet once
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            mediaPermission.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
            return
        }
        AttachSheet(
            this,
            onSend = { uris -> uploadPickedImages(uris) },
            onCamera = { takePhoto() },
            onGallery = { pickImages.launch("image/*") },
            onFile = { pickFile.launch(arrayOf("*/*")) },
            onVideoNote = { openVideoNote() },
        ).show()
    }

    internal fun sendSticker(item: StickerSheet.AssetItem) { lifecycleScope.launch { SendStickerTask(item, this@ChatActivity).run() } }

    private fun uploadPickedImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        uris.forEach { handleImageUri(it) }
    }

    private fun showMessageMenu(m: Message) {
        // A message that is still pending is not treated as own, so it gets neither the edit item
        // nor the delete item here.
        val own = m.sender?.id == meId && !m.pending
        val deleted = !m.deleted_at.isNullOrEmpty()
        val items = mutableListOf<SheetMenu.Item>()

        items.add(SheetMenu.Item(R.drawable.ic_reply, "Ответить") { startReply(m) })
        items.add(SheetMenu.Item(R.drawable.ic_smile, "Реакция") {
            SheetMenu.showReactions(this, EmojiReactionHandler(this, m))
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

    /*
     * Screen for one chat or topic. The companion builds its launch Intent, and the instance methods
     * turn message actions (reactions, pins, edit, delete, forward) into Api calls launched on
     * lifecycleScope. Most calls are wrapped in runCatching and show any error text as a toast.
     * Reactions and pins then call loadMessages even after a failure, so the list follows the server
     * state. Media opens in ViewerActivity through string-list extras, and logout wipes auth state
     * before restarting at login.
     */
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

    private fun setPin(message: Message, add: Boolean) {
        lifecycleScope.launch {
            runCatching { Api.pin(chatId, message.id, add) }
                .onSuccess { toast(if (add) "Закреплено" else "Закреп снят") }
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
                    ) { ForwardAction(this@ChatActivity, c, message)() }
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
                .putStringArrayListExtra(ViewerActivity.EXTRA_URLS, ArrayList(urls))
                .putExtra(ViewerActivity.EXTRA_INDEX, index.coerceIn(0, urls.size - 1)),
        )
    }

    private fun openVideo(att: Attachment) {
        // An attachment without a URL opens nothing.
        val url = att.url ?: return
        startActivity(
            Intent(this, ViewerActivity::class.java)
                .putExtra(ViewerActivity.EXTRA_VIDEO, true)
                .putStringArrayListExtra(ViewerActivity.EXTRA_URLS, arrayListOf(url)),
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
                    SheetMenu.Item(R.drawable.ic_pin, "${m.sender?.name.orEmpty()}: ${m.body ?: "вложение"}") { PinJumpAction(this@ChatActivity, m)() }
                }
                SheetMenu.show(this@ChatActivity, "Закреплённые", items)
            }
        }
    }

    /** Текущее локальное время в формате ISO без часового пояса. */
    private fun nowIso() = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        .format(java.util.Date())

}

/** Shared with MainActivity, whose stream reports the same dead session, and with SettingsActivity's logout button. */
internal fun Activity.logout() {
    // Auth and cookies are cleared before login starts. The flags then empty the task, so Back
    // cannot return to this screen.
    Session.clearAuth()
    Api.cookieJar.clear()
    val i = Intent(this, LoginActivity::class.java)
    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(i)
    finish()
}
