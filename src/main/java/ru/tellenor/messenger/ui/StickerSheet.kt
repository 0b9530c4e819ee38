/*
 * Offers bundled asset files as picks in a bottom sheet dialog. Both asset lists are read once,
 * while the sheet is constructed. One RecyclerView serves both tabs by swapping between two
 * adapters. A tap calls onPick with the item and then dismisses the sheet.
 */
package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.tellenor.messenger.R
import ru.tellenor.messenger.databinding.ItemStickerBinding
import ru.tellenor.messenger.databinding.SheetStickersBinding

/** Нижний лист с двумя вкладками: стикеры (assets/stickers, *.png)
 *  и GIF (assets/gifs, *.gif). Тап по элементу отдаёт ассет вызывающему
 *  и закрывает лист. */
class StickerSheet(
    private val activity: AppCompatActivity,
    private val onPick: (AssetItem) -> Unit
) : BottomSheetDialog(activity) {

    data class AssetItem(val path: String, val gif: Boolean)

    /**
     * Property initializers and the init block run in textual order, so binding and both lists
     * exist before init uses them.
     */
    private val binding = SheetStickersBinding.inflate(activity.layoutInflater)
    private val stickers = readAssets("stickers", gif = false)
    private val gifs = readAssets("gifs", gif = true)

    private val stickerAdapter = StickerAdapter { onPick(it); dismiss() }
    private val gifAdapter = StickerAdapter { onPick(it); dismiss() }

    init {
        setContentView(binding.root)
        // Прозрачный фон контейнера листа
        setOnShowListener {
            findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }
        // Both tabs share this four-column grid.
        binding.rvStickers.layoutManager = GridLayoutManager(activity, 4)
        binding.tabStickers.setOnClickListener { showTab(0) }
        binding.tabGif.setOnClickListener { showTab(1) }
        showTab(0)
    }

    /**
     * Tab 0 selects stickers and any other value selects GIFs. The active tab is tinted accent and
     * the other muted. The list is resubmitted on every switch, which rebinds every cell.
     */
    private fun showTab(tab: Int) {
        binding.rvStickers.adapter = if (tab == 0) stickerAdapter else gifAdapter
        binding.tabStickers.setTextColor(activity.getColor(if (tab == 0) R.color.accent else R.color.muted))
        binding.tabGif.setTextColor(activity.getColor(if (tab == 1) R.color.accent else R.color.muted))
        if (tab == 0) stickerAdapter.submit(stickers) else gifAdapter.submit(gifs)
    }

    /**
     * Keeps the files whose names end in the extension, sorts them by name and prefixes the
     * folder, so "a.png" in stickers becomes "stickers/a.png". Sorting is by string, so "10.png"
     * comes before "2.png". A null listing becomes an empty array, and any thrown error yields an
     * empty list.
     */
    private fun readAssets(folder: String, gif: Boolean): List<AssetItem> {
        return try {
            val ext = if (gif) ".gif" else ".png"
            (activity.assets.list(folder) ?: emptyArray())
                .filter { it.endsWith(ext) }
                .sorted()
                .map { AssetItem("$folder/$it", gif) }
        } catch (_: Throwable) { emptyList() }
    }

    private class StickerAdapter(
        private val onClick: (AssetItem) -> Unit
    ) : RecyclerView.Adapter<StickerAdapter.VH>() {

        private var items: List<AssetItem> = emptyList()

        class VH(val binding: ItemStickerBinding) : RecyclerView.ViewHolder(binding.root)

        fun submit(list: List<AssetItem>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemStickerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val ivSticker = holder.binding.ivSticker
            // This URI form points Coil at the app's assets. Each bind enqueues a fresh request
            // for the current holder.
            val data = "file:///android_asset/${item.path}"
            Coil.imageLoader(ivSticker.context).enqueue(
                ImageRequest.Builder(ivSticker.context).data(data).target(ivSticker).build()
            )
            // The listener is set again on each bind, so a recycled cell reports the item it
            // currently shows.
            holder.binding.root.setOnClickListener { onClick(item) }
        }
    }
}
