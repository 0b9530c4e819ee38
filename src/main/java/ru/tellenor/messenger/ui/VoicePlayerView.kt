/*
 * Plays one voice attachment inside a rounded horizontal row made of a play button, a seek bar
 * above a time label, and a speed chip. `bind` stores the attachment and resets all state. The
 * first tap runs `loadAndStart`, which works in a main-thread coroutine: if the url names an
 * existing file it is played in place, otherwise the audio is downloaded once into a cache file
 * keyed by the attachment id. `prepare` then builds, starts and stores a `MediaPlayer`. While
 * audio plays, the `ticker` runnable drives the seek bar and time label. `resetPlayer` is the one
 * teardown path, used on rebind, before each new player and on detach.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.fmtSeconds
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.net.Api

class VoicePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val playButton = ImageView(context)
    private val seek = SeekBar(context)
    private val time = TextView(context)
    private val speedButton = TextView(context)
    private var attachment: Attachment? = null
    private var player: MediaPlayer? = null
    private var playbackSpeed = 1f
    /**
     * The supervisor job keeps one failed load from cancelling the scope, and `cancelChildren` on
     * detach leaves the scope usable if the view is attached again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Re-posts itself every 250 ms only while the player reports playing, so a pause or a
     * completion ends the loop; each start or resume must `post` it again.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val current = player ?: return
            if (current.isPlaying) {
                seek.progress = current.currentPosition
                updateTime(current.currentPosition, current.duration)
                postDelayed(this, 250)
            }
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(context.getColor(R.color.surface2))
            setStroke(dp(1), context.getColor(R.color.line))
        }
        setPadding(dp(8), dp(8), dp(10), dp(8))

        playButton.setIcon(R.drawable.ic_play, R.color.onAccent)
        playButton.background = context.getDrawable(R.drawable.bg_accent_circle)
        playButton.setPadding(dp(11), dp(11), dp(11), dp(11))
        playButton.contentDescription = "Воспроизвести"
        addView(playButton, LayoutParams(dp(46), dp(46)))

        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(10), 0, 0, 0)
        }
        seek.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        content.addView(seek)

        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        time.textSize = 11f
        time.setTextColor(context.getColor(R.color.muted))
        row.addView(time, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        speedButton.text = "1x"
        speedButton.textSize = 12f
        speedButton.setTextColor(context.getColor(R.color.accent))
        speedButton.gravity = Gravity.CENTER
        speedButton.setPadding(dp(8), dp(2), dp(8), dp(2))
        speedButton.setBackgroundResource(R.drawable.bg_chip)
        speedButton.contentDescription = "Скорость воспроизведения"
        row.addView(speedButton, LayoutParams(LayoutParams.WRAP_CONTENT, dp(26)))
        content.addView(row)
        addView(content, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        playButton.setOnClickListener { togglePlayback() }
        speedButton.setOnClickListener { cycleSpeed() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set in code (by the ticker, `bind` or completion) arrives with
                // `fromUser` false, so it never loops back into `seekTo`; with no player yet, the
                // drag only moves the bar and shows a total of 0.
                if (fromUser) {
                    player?.seekTo(progress)
                    updateTime(progress, player?.duration ?: 0)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    /**
     * Safe to call again on a reused view: it releases any player left from the previous
     * attachment and puts the speed back to 1x.
     */
    fun bind(item: Attachment) {
        attachment = item
        playbackSpeed = 1f
        speedButton.text = "1x"
        resetPlayer()
        updateTime(0, item.duration_ms ?: 0)
        seek.progress = 0
        // A missing or zero duration gives max 1, so the bar still has a valid range; 42000 ms
        // gives max 42000.
        seek.max = item.duration_ms?.coerceAtLeast(1) ?: 1
        playButton.setIcon(R.drawable.ic_play, R.color.onAccent)
    }

    /**
     * No player means nothing is loaded yet; a player that exists but is not playing is paused or
     * completed, so it restarts with the current speed.
     */
    private fun togglePlayback() {
        val current = player
        if (current == null) {
            loadAndStart()
        } else if (current.isPlaying) {
            current.pause()
            playButton.setIcon(R.drawable.ic_play, R.color.onAccent)
            removeCallbacks(ticker)
        } else {
            applySpeed(current)
            current.start()
            playButton.setIcon(R.drawable.ic_pause, R.color.onAccent)
            post(ticker)
        }
    }

    /**
     * Cycles 1 → 1.5 → 2 → 1; exact float matches hold because only these literals are ever
     * assigned.
     */
    private fun cycleSpeed() {
        playbackSpeed = when (playbackSpeed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        speedButton.text = when (playbackSpeed) {
            1.5f -> "1.5x"
            2f -> "2x"
            else -> "1x"
        }
        // With no player the speed is only stored, and `prepare` applies it later.
        player?.let(::applySpeed)
    }

    private fun applySpeed(media: MediaPlayer) {
        // Any failure setting the params is swallowed, so playback continues at whatever speed the
        // player already had.
        runCatching { media.playbackParams = PlaybackParams().setSpeed(playbackSpeed) }
    }

    private fun loadAndStart() {
        // Without an attachment or url the tap does nothing and the icon stays unchanged.
        val item = attachment ?: return
        val url = item.url ?: return
        // The cached file is reused when present, so a second play of the same id skips the
        // download.
        val target = File(context.cacheDir, "voice_${item.id}.m4a")
        // The clock icon marks loading until `prepare` or the catch block replaces it.
        playButton.setIcon(R.drawable.ic_clock, R.color.muted)
        scope.launch {
            try {
                val local = File(url)
                if (local.isFile) {
                    prepare(local)
                } else {
                    if (!target.isFile) Api.download(url, target)
                    prepare(target)
                }
            } catch (e: Exception) {
                playButton.setIcon(R.drawable.ic_play, R.color.onAccent)
                context.toast(e.message ?: "Не удалось воспроизвести")
            }
        }
    }

    private fun prepare(file: File) {
        // Releases any earlier player first, so at most one `MediaPlayer` is held.
        resetPlayer()
        val media = MediaPlayer()
        // A file that can't be read or prepared releases the new player before the error goes on.
        runCatching { media.setDataSource(file.path); media.prepare() }.onFailure { media.release() }.getOrThrow()
        // The player is kept after completion, so the next tap takes the resume branch and starts
        // it again.
        media.setOnCompletionListener {
            playButton.setIcon(R.drawable.ic_play, R.color.onAccent)
            seek.progress = 0
            updateTime(0, media.duration)
            removeCallbacks(ticker)
        }
        player = media
        // Seek range now comes from the real media duration rather than the attachment's
        // `duration_ms`.
        seek.max = media.duration.coerceAtLeast(1)
        updateTime(0, media.duration)
        media.start()
        // The speed is applied after `start`, on the player that is already running.
        applySpeed(media)
        playButton.setIcon(R.drawable.ic_pause, R.color.onAccent)
        post(ticker)
    }

    private fun updateTime(current: Int, total: Int) {
        time.text = "${fmtSeconds(current)} / ${fmtSeconds(total)}"
    }

    private fun resetPlayer() {
        removeCallbacks(ticker)
        // A failing `stop` is ignored so `release` still runs.
        player?.apply { runCatching { stop() }; release() }
        player = null
    }

    override fun onDetachedFromWindow() {
        resetPlayer()
        // Cancels any pending load so it cannot build a player for a detached view.
        scope.coroutineContext.cancelChildren()
        super.onDetachedFromWindow()
    }

    /**
     * Converts dp to whole pixels by truncation, e.g. density 2.5 makes dp(14) = 35.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
