package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.TopicIcons
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.databinding.ItemTopicBinding

class TopicAdapter(
    private val onClick: (TopicRow) -> Unit,
    private val onLongClick: (TopicRow) -> Unit
) : RecyclerView.Adapter<TopicAdapter.VH>() {
    private var items: List<TopicRow> = emptyList()

    fun submit(list: List<TopicRow>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(val binding: ItemTopicBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemTopicBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val binding = holder.binding
        // The general row shows the group icon; a topic shows its own, ic_topic when unknown.
        binding.ivIcon.setIcon(if (item.general) R.drawable.ic_group else TopicIcons.res(item.icon), R.color.accent)
        binding.tvTitle.text = item.title
        binding.tvPreview.text = item.preview
        binding.tvTime.text = item.time
        // The unread badge is hidden at zero.
        binding.tvUnread.visibility = if (item.unread > 0) View.VISIBLE else View.GONE
        binding.tvUnread.text = item.unread.toString()
        binding.root.setOnClickListener { onClick(item) }
        binding.root.setOnLongClickListener { onLongClick(item); true }
    }
}
