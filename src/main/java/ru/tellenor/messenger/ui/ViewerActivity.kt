/*
 * Shows a list of images or a single video full screen, chosen by the intent extras. Images go
 * into a pager whose adapter loads each page through Coil and turns off swiping while an image is
 * zoomed, and a counter follows the current page. Video hides the pager, adds a VideoView,
 * downloads the file into the cache directory on the lifecycle scope, then plays it in a loop.
 * onDestroy stops any playback that started.
 */
package ru.tellenor.messenger.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.launch
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.databinding.ActivityViewerBinding
import ru.tellenor.messenger.net.Api

/**
 * Полноэкранный просмотр
 */
class ViewerActivity : AppCompatActivity() {

    private lateinit var b: ActivityViewerBinding
    private var videoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityViewerBinding.inflate(layoutInflater)
        setContentView(b.root)
        applyEdge(b.root, top = false)

        val urls = intent.getStringArrayListExtra(EXTRA_URLS) ?: emptyList()
        val isVideo = intent.getBooleanExtra(EXTRA_VIDEO, false)
        b.btnClose.setOnClickListener { finish() }

        // Video mode needs at least one URL. With the video flag set and no URLs, control falls to
        // showImages, which finishes on an empty list.
        if (isVideo && urls.isNotEmpty()) {
            showVideo(urls[0])
        } else {
            showImages(urls, intent.getIntExtra(EXTRA_INDEX, 0))
        }
    }

    private fun showImages(urls: List<String>, index: Int) {
        if (urls.isEmpty()) { finish(); return }
        b.tvCounter.visibility = View.VISIBLE
        // Turning off pager input while zoomed lets pan gestures move the image instead of turning
        // the page.
        b.pager.adapter = ImagePager(urls) { zoomed ->
            b.pager.isUserInputEnabled = !zoomed
        }
        // The index is clamped to the list, so index 7 with 3 URLs opens page 2 and the counter
        // reads "3 / 3". The jump is made without animation.
        b.pager.setCurrentItem(index.coerceIn(0, urls.size - 1), false)
        updateCounter(index.coerceIn(0, urls.size - 1), urls.size)
        b.pager.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateCounter(position, urls.size)
        })
    }

    /**
     * Positions are zero-based, so the counter adds one.
     */
    private fun updateCounter(i: Int, size: Int) { b.tvCounter.text = "${i + 1} / $size" }

    private fun showVideo(url: String) {
        b.pager.visibility = View.GONE
        b.tvCounter.visibility = View.GONE
        val vv = VideoView(this).also { videoView = it }
        val lp = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.CENTER }
        b.root.addView(vv, lp)

        // The coroutine is tied to the activity lifecycle. On any exception it shows the message
        // as a toast and leaves the VideoView without a source.
        lifecycleScope.launch {
            try {
                val cached = File(cacheDir, "viewer_${System.currentTimeMillis()}.mp4")
                if (!cached.exists()) Api.download(url, cached)
                vv.setVideoPath(cached.absolutePath)
                vv.setMediaController(MediaController(this@ViewerActivity))
                // Playback starts only once the player is prepared, and it repeats.
                vv.setOnPreparedListener { it.isLooping = true; vv.start() }
            } catch (e: Exception) {
                toast(e.message)
            }
        }
    }

    override fun onDestroy() {
        // videoView stays null in image mode, so nothing is stopped there.
        videoView?.stopPlayback()
        super.onDestroy()
    }

    private class ImagePager(
        private val urls: List<String>,
        private val onZoom: (Boolean) -> Unit
    ) : RecyclerView.Adapter<ImagePager.VH>() {
        class VH(val view: ZoomImageView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(ZoomImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            })
        }

        override fun getItemCount() = urls.size
        /**
         * The zoom callback is set on every bind because holders are reused across positions.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.view.onZoomChanged = onZoom
            val v = holder.view
            // Each stored URL is passed through Api.absolute before Coil loads it into the view.
            val url = Api.absolute(urls[position])
            Coil.imageLoader(v.context).enqueue(
                ImageRequest.Builder(v.context).data(url).target(v).build()
            )
        }
    }

    companion object {
        const val EXTRA_URLS = "urls"
        const val EXTRA_INDEX = "index"
        const val EXTRA_VIDEO = "video"
    }
}
