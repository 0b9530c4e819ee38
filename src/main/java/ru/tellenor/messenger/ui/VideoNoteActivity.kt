/*
 * Records a short video note with sound, preferring the front camera, and returns the file path
 * and duration to the caller. On create it asks for whichever of the camera and microphone
 * permissions are missing, then binds a preview and an SD video capture to this activity's
 * lifecycle. The record button starts and stops recording, and the recorder's Start event launches
 * a half-second ticker that shows elapsed time and stops recording at 60 seconds. The Finalize
 * event decides the result, and every exit path goes through finishOnce, so the result is set and
 * the activity finished at most once.
 */
package ru.tellenor.messenger.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.databinding.ActivityVideoNoteBinding
import java.io.File
import java.util.concurrent.Executor

/**
 * Запись видеокружка: превью камеры, запись видео со звуком.
 * Лимит — 60 секунд. По завершении возвращает путь к файлу и длительность.
 */
class VideoNoteActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVideoNoteBinding
    private lateinit var executor: Executor
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    /**
     * File of the latest recording attempt, kept so that cancel and a failed start can delete it.
     */
    private var currentFile: File? = null
    /**
     * Zero until the recorder reports Start; the ticker and the duration calculation treat zero as
     * "not started".
     */
    private var startedAt = 0L
    /**
     * Set by the first finishOnce call so that later results, such as a Finalize arriving after
     * cancel, are ignored.
     */
    private var finishing = false
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            if (startedAt <= 0L) return
            // Integer division truncates, so 75 400 ms elapsed gives 75 seconds, shown as "1:15".
            val elapsedSec = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
            binding.tvTimer.text = String.format("%d:%02d", elapsedSec / 60, elapsedSec % 60)
            // Checked every 500 ms, so the automatic stop can come up to about half a second after
            // the 60-second mark.
            if (elapsedSec >= 60) {
                stopRecording()
            } else {
                handler.postDelayed(this, 500L)
            }
        }
    }

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.all { it.value }) {
                startCamera()
            } else {
                toast("Нужны разрешения камеры и микрофона")
                finishOnce(RESULT_CANCELED, null)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Main-thread executor, so camera and recorder callbacks can touch the views directly.
        executor = ContextCompat.getMainExecutor(this)
        binding = ActivityVideoNoteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root)
        binding.btnCancel.setOnClickListener { cancel() }
        binding.btnRecord.setOnClickListener {
            if (recording == null) startRecording() else stopRecording()
        }

        // Only the missing permissions are requested; if none are missing the camera starts
        // immediately.
        val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) startCamera() else permissions.launch(needed.toTypedArray())
    }

    private fun startCamera() {
        // The outer runCatching covers getInstance, while the inner one covers the listener body,
        // which runs later on the executor.
        runCatching {
            val providerFuture = ProcessCameraProvider.getInstance(this)
            providerFuture.addListener({
                runCatching {
                    val provider = providerFuture.get()
                    val selector = when {
                        provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                            CameraSelector.DEFAULT_BACK_CAMERA
                        else -> error("Камера не найдена")
                    }
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(binding.preview.surfaceProvider)
                    }
                    val recorder = Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(Quality.SD))
                        .build()
                    val capture = VideoCapture.withOutput(recorder)
                    // Removes any use cases bound earlier so that only this preview and capture
                    // are attached.
                    provider.unbindAll()
                    provider.bindToLifecycle(this, selector, preview, capture)
                    // Set only after binding succeeds; startRecording refuses to record while this
                    // is null.
                    videoCapture = capture
                    binding.tvHint.text = "Нажмите кнопку, чтобы записать видеокружок"
                }.onFailure {
                    toast("Камера недоступна: ${it.message.orEmpty()}")
                    finishOnce(RESULT_CANCELED, null)
                }
            }, executor)
        }.onFailure {
            toast("Камера недоступна: ${it.message.orEmpty()}")
            finishOnce(RESULT_CANCELED, null)
        }
    }

    @SuppressLint("MissingPermission") // разрешение на микрофон проверяется перед записью
    private fun startRecording() {
        runCatching {
            val capture = videoCapture ?: error("Камера ещё не готова")
            // Because runCatching is inline, this return leaves startRecording, so a second tap
            // cannot start a parallel recording.
            if (recording != null) return
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("Нет разрешения на микрофон")
            }
            val file = File(cacheDir, "video_note_${System.currentTimeMillis()}.mp4")
            currentFile = file
            val options = FileOutputOptions.Builder(file).build()
            // Reset so the ticker and duration ignore the previous recording until this one
            // reports Start.
            startedAt = 0L
            recording = capture.output
                .prepareRecording(this, options)
                .withAudioEnabled()
                .start(executor) { event -> onRecordEvent(file, event) }
            binding.btnRecord.setIconResource(R.drawable.ic_stop)
            binding.tvHint.text = "Идёт запись — нажмите кнопку, чтобы остановить"
        }.onFailure { e ->
            recording = null
            currentFile?.delete()
            currentFile = null
            binding.btnRecord.setIconResource(R.drawable.ic_videocam)
            toast("Не удалось начать запись: ${e.message ?: "ошибка камеры"}")
        }
    }

    private fun onRecordEvent(file: File, event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Start -> {
                // Timing starts at the recorder's Start event rather than at the button press.
                startedAt = System.currentTimeMillis()
                handler.post(ticker)
            }
            is VideoRecordEvent.Finalize -> {
                recording = null
                handler.removeCallbacks(ticker)
                binding.btnRecord.setIconResource(R.drawable.ic_videocam)
                // Includes the time between the stop request and finalization; it is 0 if Start
                // was never reported.
                val durationMs = if (startedAt > 0) System.currentTimeMillis() - startedAt else 0L
                // A missing or zero-length file is treated as a failed recording even without an
                // error event.
                if (event.hasError() || !file.isFile || file.length() == 0L) {
                    file.delete()
                    toast(
                        "Не удалось записать видео: " +
                                (event.cause?.message ?: "ошибка записи")
                    )
                    finishOnce(RESULT_CANCELED, null)
                } else {
                    val result = Intent()
                        .putExtra(EXTRA_PATH, file.absolutePath)
                        .putExtra(EXTRA_DURATION, durationMs.toInt())
                    finishOnce(RESULT_OK, result)
                }
            }
            else -> Unit
        }
    }

    private fun stopRecording() {
        // Only requests the stop; the result is delivered later by the Finalize event.
        handler.removeCallbacks(ticker)
        val active = recording
        recording = null
        if (active != null) {
            runCatching { active.stop() }
                .onFailure { toast("Не удалось остановить запись: ${it.message.orEmpty()}") }
        }
        binding.btnRecord.setIconResource(R.drawable.ic_videocam)
    }

    /**
     * The result is set as canceled before Finalize arrives, so the finishing guard makes that
     * later event unable to return this recording.
     */
    private fun cancel() {
        handler.removeCallbacks(ticker)
        val active = recording
        recording = null
        runCatching { active?.stop() }
        currentFile?.delete()
        currentFile = null
        finishOnce(RESULT_CANCELED, null)
    }

    /**
     * Guards against double finishing when a failure and a Finalize, or a cancel and a Finalize,
     * both try to end the screen.
     */
    private fun finishOnce(code: Int, data: Intent?) {
        if (finishing) return
        finishing = true
        setResult(code, data)
        finish()
    }

    /**
     * Stops any active recording so it does not keep running after the activity is gone.
     */
    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        val active = recording
        recording = null
        runCatching { active?.stop() }
        super.onDestroy()
    }

    /**
     * Intent extra keys the caller reads for the file path and the duration in milliseconds.
     */
    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_DURATION = "duration"
    }
}
