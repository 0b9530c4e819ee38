/*
 * Lists users with an avatar or initials, an online dot, a name and a position line, in one of two
 * modes fixed at construction. In selection mode, each tap toggles the user's id in a set that the
 * adapter keeps across rebinds and list replacements, and selectedIds reads that set back.
 * Otherwise a tap hands the user to onPick.
 */
package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.tellenor.messenger.core.avatarUrl
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.loadAvatar
import ru.tellenor.messenger.data.User
import ru.tellenor.messenger.databinding.ItemPersonBinding

class PersonAdapter(
    private val selectable: Boolean,
    private val onPick: (User) -> Unit
) : RecyclerView.Adapter<PersonAdapter.VH>() {
    private var items: List<User> = emptyList()
    /**
     * Keyed by user id rather than position, so checks survive scrolling. submit does not clear
     * it, so ids missing from a new list stay selected.
     */
    private val selected = mutableSetOf<Int>()

    fun submit(list: List<User>) {
        items = list
        notifyDataSetChanged()
    }

    fun selectedIds(): List<Int> = selected.toList()

    class VH(val binding: ItemPersonBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPersonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val binding = holder.binding
        binding.tvAvatar.text = initials(item.name ?: item.username)
        val avatar = item.avatarUrl()
        // Each branch sets the initials' visibility explicitly, because the holder may be recycled
        // from a row in the other state.
        if (!avatar.isNullOrBlank()) {
            binding.tvAvatar.visibility = View.GONE
            binding.ivAvatar.loadAvatar(avatar)
        } else {
            binding.tvAvatar.visibility = View.VISIBLE
            binding.ivAvatar.visibility = View.GONE
        }
        binding.vOnline.visibility = if (item.online == true) View.VISIBLE else View.GONE
        binding.tvName.text = item.name ?: item.username ?: "Сотрудник"
        // Joins position and department with a middle dot, skipping nulls. If both are null, the
        // line is empty.
        binding.tvPosition.text = listOfNotNull(item.position, item.department).joinToString(" · ")
        binding.cbSelect.visibility = if (selectable) View.VISIBLE else View.GONE
        binding.ivChevron.visibility = if (selectable) View.GONE else View.VISIBLE
        binding.cbSelect.isChecked = selected.contains(item.id)
        binding.root.setOnClickListener {
            // In selection mode a click toggles the person; otherwise it picks them.
            if (selectable) {
                if (selected.contains(item.id)) selected.remove(item.id) else selected.add(item.id)
                // The checkbox is updated directly on this bound view from the set, without
                // notifying the adapter.
                binding.cbSelect.isChecked = selected.contains(item.id)
            } else {
                onPick(item)
            }
        }
    }
}
