/*
 * Renders a flat list of SearchRow entries, drawing section headers as small muted text with no
 * click action and every other row as a titled entry with a subtitle. Callers replace the whole
 * list through submit. Views are recycled, so each branch of onBindViewHolder resets every
 * property it touches, which lets a view that last showed a header correctly show a user row.
 */
package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.databinding.ItemRowBinding

class SearchAdapter(private val onClick: (SearchRow) -> Unit) :
    RecyclerView.Adapter<SearchAdapter.VH>() {

    private var items: List<SearchRow> = emptyList()

    /**
     * The list is swapped wholesale with no diffing, so notifyDataSetChanged rebinds every visible
     * row.
     */
    fun submit(list: List<SearchRow>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        val b = holder.binding
        if (row.type == SearchRow.HEADER) {
            b.tvAvatar.visibility = View.GONE
            b.tvTitle.text = row.title
            b.tvTitle.setTextColor(b.root.context.getColor(R.color.muted))
            b.tvTitle.textSize = 11f
            b.tvSubtitle.visibility = View.GONE
            b.tvExtra.visibility = View.GONE
            // A recycled view may still hold the listener of a clickable row, so it is cleared to
            // keep headers inert.
            b.root.setOnClickListener(null)
        } else {
            b.tvTitle.setTextColor(b.root.context.getColor(R.color.text))
            b.tvTitle.textSize = 14f
            b.tvSubtitle.visibility = View.VISIBLE
            // tvExtra is hidden for every row type, headers included.
            b.tvExtra.visibility = View.GONE
            // Only USER rows show an initials avatar; CHAT and HIT rows hide it.
            if (row.type == SearchRow.USER) {
                b.tvAvatar.visibility = View.VISIBLE
                b.tvAvatar.text = initials(row.title)
            } else {
                b.tvAvatar.visibility = View.GONE
            }
            b.tvTitle.text = row.title
            b.tvSubtitle.text = row.subtitle
            b.root.setOnClickListener { onClick(row) }
        }
    }
}
