/*
 * Runs one chat screen: onCreate reads the chat, topic and focus ids from the launching intent,
 * wires the message list, composer, microphone gesture, selection toolbar and back handling, then
 * loads the chat and its messages. A server-sent event client exists only between onStart and
 * onStop, so live events arrive only while the screen is visible. The microphone touch listener
 * shares recording, recordLocked, micDownY and videoNoteMode with the recording helpers. The
 * scroll listener uses hasMore and loading to decide when to call loadOlder.
 */
package ru.tellenor.messenger.ui

import android.content.Intent
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.net.SseClient

class ChatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatBinding
    private val adapter = MessageAdapter()
    private var chatId = 0
    private var topicId: Int? = null
    private var focusId: Long? = null
    private var meId = 0
    private var sse: SseClient? = null
    private var hasMore = false
    private var loading = false
    private var newMessages = 0
    private var pinned: Message? = null
    private var selectionMode = false

    private var recording: MediaRecorder? = null
    private var recordLocked = false
    private var micDownY = 0f
    private var videoNoteMode = false

    private val reloadHandler = Handler(Looper.getMainLooper())
    private val reloadRunnable = Runnable { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatId = intent.getIntExtra("chat_id", 0)
        // A missing extra reads as 0, so 0 or a negative id becomes null: topic_id 5 stays 5, an
        // absent extra gives null.
        topicId = intent.getIntExtra("topic_id", 0).let { if (it <= 0) null else it }
        // Same mapping as topicId, read as a Long, so an absent or non-positive focus gives null.
        focusId = intent.getLongExtra("focus", 0).let { if (it <= 0) null else it }
        // Falls back to 0 when Session has no user, and this value is handed to the adapter below.
        meId = Session.user()?.id ?: 0

        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root, binding.composerBar)

        binding.tvTitle.text = intent.getStringExtra("title") ?: "Чат"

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
            startActivity(Intent(this, InfoActivity::class.java).putExtra("chat_id", chatId))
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
        binding.btnStickers.setOnClickListener {
            StickerSheet(this) { sendSticker(it) }.show()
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
                        val s = resources.displayMetrics.density
                        // The lock threshold is 60 dp converted to pixels; with density 3 the
                        // finger must move more than 180 px above the touch-down point.
                        if (micDownY - ev.rawY > 60 * s) {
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

}
