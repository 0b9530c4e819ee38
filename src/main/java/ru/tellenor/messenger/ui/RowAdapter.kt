/*
 * Renders RowItem entries with a title, subtitle, extra text and an optional initials badge. A tap
 * runs the item's own click lambda, and submit replaces the list wholesale.
 */
package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.databinding.ItemRowBinding

class RowAdapter : RecyclerView.Adapter<RowAdapter.VH>() {
    private var items: List<RowItem> = emptyList()

    fun submit(list: List<RowItem>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val binding = holder.binding
        // Any non-null avatar, even a blank one, only shows the badge. The badge always displays
        // the title's initials.
        binding.tvAvatar.visibility = if (item.avatar != null) View.VISIBLE else View.GONE
        binding.tvAvatar.text = initials(item.title)
        binding.tvTitle.text = item.title
        binding.tvSubtitle.text = item.subtitle
        binding.tvExtra.text = item.extra
        // Rows without a lambda still get a listener, but it does nothing.
        binding.root.setOnClickListener { item.click?.invoke() }
    }
}
