/*
 * A RecyclerView adapter that shows gallery items as images loaded with Coil. Video items get a
 * play overlay, and a tap passes the item to the click callback. submit replaces the whole list
 * and redraws every row, and each row is then bound by position from that list.
 */
package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import ru.tellenor.messenger.R
import ru.tellenor.messenger.data.GalleryItem
import ru.tellenor.messenger.databinding.ItemMediaBinding
import ru.tellenor.messenger.net.Api

class MediaAdapter(private val onClick: (GalleryItem) -> Unit) : RecyclerView.Adapter<MediaAdapter.VH>() {
    private var items: List<GalleryItem> = emptyList()

    fun submit(list: List<GalleryItem>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(val binding: ItemMediaBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val binding = holder.binding
        // The thumbnail is preferred and the full URL is the fallback. When both are null, the
        // placeholder branch runs instead of a load.
        val imageUrl = item.thumb_url ?: item.url
        if (imageUrl != null) {
            val url = Api.absolute(imageUrl)
            val ivMedia = binding.ivMedia
            Coil.imageLoader(ivMedia.context)
                .enqueue(ImageRequest.Builder(ivMedia.context).data(url).target(ivMedia).build())
        } else {
            // The placeholder replaces whatever image a recycled view still held or still loads.
            CoilUtils.dispose(binding.ivMedia)
            binding.ivMedia.setImageResource(R.drawable.bg_circle)
        }
        // Both the "video" and "video_note" kinds show the play icon. Any other kind, including
        // null, hides it, and every bind resets it for recycled views.
        binding.ivPlay.visibility = if (item.kind == "video" || item.kind == "video_note") View.VISIBLE else View.GONE
        binding.root.setOnClickListener { onClick(item) }
    }
}
