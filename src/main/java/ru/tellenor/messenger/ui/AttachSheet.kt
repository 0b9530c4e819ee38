/*
 * A bottom-sheet dialog that shows up to 60 of the newest device images in a three-column grid,
 * lets the user build a selection of them, and hands that selection to onSend. The image uris are
 * queried once from MediaStore at construction and given to the inner adapter, which reads the
 * sheet's shared selected set when binding rows. Each tap goes through toggle, which updates the
 * set, rebinds every row and refreshes the counter and send button. The camera, gallery, file and
 * video-note buttons each dismiss the sheet before calling their callback.
 */
package ru.tellenor.messenger.ui

import android.content.ContentUris
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.tellenor.messenger.databinding.ItemRecentPhotoBinding
import ru.tellenor.messenger.databinding.SheetAttachBinding

class AttachSheet(
    private val activity: AppCompatActivity,
    private val onSend: (List<Uri>) -> Unit,
    private val onCamera: () -> Unit,
    private val onGallery: () -> Unit,
    private val onFile: () -> Unit,
    private val onVideoNote: () -> Unit
) : BottomSheetDialog(activity) {
    private val binding = SheetAttachBinding.inflate(activity.layoutInflater)
    // Ordered set of selected photo uris (order = tap order).
    private val selected = linkedSetOf<Uri>()
    /**
     * The click lambda routes every tap to toggle, so selection state lives only in this sheet.
     */
    private val adapter = RecentAdapter { uri -> toggle(uri) }

    init {
        setContentView(binding.root)
        // Make the outer sheet container transparent.
        setOnShowListener {
            val container = findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // The null-safe call leaves the background unchanged if no view with that id is found.
            container?.setBackgroundColor(Color.TRANSPARENT)
        }
        binding.rvRecent.layoutManager = GridLayoutManager(activity, 3)
        binding.rvRecent.adapter = adapter

        binding.btnSendSelected.setOnClickListener {
            // A tap with an empty selection does nothing, and the sheet closes only after onSend
            // returns.
            if (selected.isNotEmpty()) {
                onSend(selected.toList())
                dismiss()
            }
        }

        binding.btnCamera.setOnClickListener { dismiss(); onCamera() }
        binding.btnGallery.setOnClickListener { dismiss(); onGallery() }
        binding.btnFile.setOnClickListener { dismiss(); onFile() }
        binding.btnVideoNote.setOnClickListener { dismiss(); onVideoNote() }

        // The set starts empty, so updateSelected shows a count of 0 and disables send.
        loadRecent()
        updateSelected()
    }

    private fun toggle(uri: Uri) {
        // add returns false for a uri already present, so a second tap removes it: taps A, B, A
        // leave only B.
        if (!selected.add(uri)) selected.remove(uri)
        // Every row is rebound because badge visibility is computed from selected at bind time.
        adapter.notifyDataSetChanged()
        updateSelected()
    }

    private fun updateSelected() {
        binding.tvSelected.text = "Выбрано: ${selected.size}"
        binding.btnSendSelected.isEnabled = selected.isNotEmpty()
        binding.btnSendSelected.alpha = if (selected.isNotEmpty()) 1f else 0.5f
    }

    private fun loadRecent() {
        val list = mutableListOf<Uri>()
        // runCatching swallows any exception from the query, and whatever was collected, possibly
        // nothing, is still submitted.
        runCatching {
            val projection = arrayOf(MediaStore.Images.Media._ID)
            val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            activity.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort
            )?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                // Rows arrive newest first, and the size check stops the loop once 60 uris are
                // stored.
                while (c.moveToNext() && list.size < 60) {
                    val id = c.getLong(idCol)
                    list.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))
                }
            }
        }
        adapter.submit(list)
    }

    private inner class RecentAdapter(private val onClick: (Uri) -> Unit) :
        RecyclerView.Adapter<RecentAdapter.VH>() {
        private var items: List<Uri> = emptyList()
        fun submit(list: List<Uri>) { items = list; notifyDataSetChanged() }
        // VH holds a reference to its item binding.
        inner class VH(val binding: ItemRecentPhotoBinding) :
            RecyclerView.ViewHolder(binding.root)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(ItemRecentPhotoBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val uri = items[position]
            val b = holder.binding
            val ivPhoto = b.ivPhoto
            Coil.imageLoader(ivPhoto.context).enqueue(
                ImageRequest.Builder(ivPhoto.context).data(uri).target(ivPhoto).build()
            )
            // Show check badge on selected items
            b.ivCheck.visibility = if (uri in selected) View.VISIBLE else View.GONE
            // The listener captures this row's uri and is replaced whenever a recycled holder is
            // rebound.
            b.root.setOnClickListener { onClick(uri) }
        }
    }
}
