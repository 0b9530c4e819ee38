package ru.tellenor.messenger.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.PendingFile
import ru.tellenor.messenger.databinding.ActivityChatBinding
import ru.tellenor.messenger.net.Api

class ChatActivity : AppCompatActivity() {
    companion object {
        /**
         * Null topicId and focusMessageId are stored as 0 and 0L, so a reader of the extras cannot
         * tell a missing value from zero; for example, topicId = null gives "topic_id" = 0.
         */
        fun intent(context: Context, chatId: Int, topicId: Int?, title: String?, focusMessageId: Long? = null) =
            Intent(context, ChatActivity::class.java)
                .putExtra("chat_id", chatId)
                .putExtra("topic_id", topicId ?: 0)
                .putExtra("title", title)
                .putExtra("focus", focusMessageId ?: 0L)
    }

    private lateinit var binding: ActivityChatBinding
    private var chatId = 0

    /**
     * Attachments already uploaded for this chat; uploadOne adds to it after the server returns an
     * attachment.
     */
    private val pending = mutableListOf<Attachment>()
    /**
     * Keyed by attachment id and holding the local absolute path, so uploadOne can refuse to
     * upload the same file again while it is still pending.
     */
    private val pendingFiles = mutableMapOf<Int, PendingFile>()
    /**
     * Count of uploads in flight; the progress bar stays visible while it is above zero.
     */
    private var uploading = 0
    private var recording: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    /**
     * Runnable that reposts itself every 500 ms while a voice recording runs.
     */
    private var recordTimer: Runnable? = null

    private var videoNoteMode = false

    private val videoNoteLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val path = res.data?.getStringExtra("path")
            // Both a success result and a "path" extra are needed; a cancelled or empty result
            // uploads nothing.
            if (res.resultCode == RESULT_OK && path != null) {
                // The clip is uploaded as kind "video_note" and sent as soon as the upload
                // succeeds.
                uploadFile(File(path), "video_note", "video/mp4", autoSend = true)
            }
        }

    private fun openVideoNote() {
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Only the permissions not yet granted are requested; if both are granted, the recorder
        // opens at once.
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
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
            toast(this, e.message ?: "Не удалось загрузить файл"); false
        } finally {
            // With two uploads in flight, the first to finish brings the count to 1 and the bar
            // stays; only the last one hides it.
            if (--uploading <= 0) binding.uploadProgress.visibility = View.GONE
        }
    }

    private fun uploadFile(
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

    private val videoNotePermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
            if (res.values.all { it }) launchVideoNote()
        }

    private fun toggleVoice() {
        // A second tap while recording ends the recording instead of starting a new one.
        if (recording != null) { stopVoice(true); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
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
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            voicePermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        startVoice()
    }

    private var recordLocked = false

    // ── переключатель режима записи ────────────────────────────────────────────
    private fun toggleMicMode() {
        videoNoteMode = !videoNoteMode
        setModeIcon()
        toast(this, if (videoNoteMode) "Режим: видеокружок" else "Режим: голосовое")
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
        } catch (e: Exception) { toast(this, "Не удалось начать запись: ${e.message ?: ""}") }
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

    private val voicePermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
            if (res.values.all { it }) startVoice()
        }
}
