/*
 * Fills chat-list rows from a list of Chat values and forwards taps and long presses to the two
 * callbacks given at construction. submit replaces the whole list and redraws every row.
 * onBindViewHolder then derives each row's title, avatar or initials, preview, time, unread badge,
 * pin, favourites mark, status mark and online dot. Set meId before rows bind, since the status
 * mark compares it with the last message's sender.
 */
package ru.tellenor.messenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.avatarUrl
import ru.tellenor.messenger.core.fmtTime
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.loadAvatar
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.databinding.ItemChatBinding

/** Chat list rows (item_chat). */
class ChatListAdapter(
    private val onClick: (Chat) -> Unit,
    private val onLongClick: (Chat) -> Unit
) : RecyclerView.Adapter<ChatListAdapter.VH>() {
    /**
     * Readable from outside, but replaced only through submit, so every change is followed by a
     * redraw.
     */
    var items: List<Chat> = emptyList()
        private set
    /** Current user's id: the status mark shows only on my own last message. */
    var meId = 0

    fun submit(list: List<Chat>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(val binding: ItemChatBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemChatBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val chat = items[position]
        val b = holder.binding
        val title = chat.title ?: "Чат"
        val last = chat.last_message
        b.tvTitle.text = title
        // With an avatar the initials are hidden; without one loadAvatar hides the image.
        val avatar = chat.avatarUrl()
        b.ivAvatar.loadAvatar(avatar)
        b.tvAvatar.visibility = if (avatar == null) View.VISIBLE else View.GONE
        b.tvAvatar.text = initials(title)
        // Text wins when it is not blank. With no last message the preview is "Нет сообщений"; a
        // message whose body is null or blank, such as "  ", shows "Вложение".
        val body = last?.body?.takeIf { it.isNotBlank() } ?: if (last == null) "Нет сообщений" else "Вложение"
        // Groups prefix the preview with the sender's name.
        b.tvPreview.text = if (chat.kind == "group" && !last?.sender_name.isNullOrBlank()) "${last?.sender_name}: $body" else body
        b.tvTime.text = fmtTime(last?.created_at ?: chat.updated_at)
        // A null count is treated as zero, which hides the badge; my_unread 3 shows "3".
        val unread = chat.my_unread ?: 0
        b.tvUnread.visibility = if (unread > 0) View.VISIBLE else View.GONE
        b.tvUnread.text = unread.toString()
        b.ivPin.visibility = if ((chat.my_pinned ?: 0) > 0) View.VISIBLE else View.GONE
        b.ivFavIcon.visibility = if (chat.is_favorites == true) View.VISIBLE else View.GONE
        // Status of my own last message: read, delivered, or just sent.
        if (last != null && last.sender_id == meId) {
            b.ivListStatus.visibility = View.VISIBLE
            when (last.status) {
                "read" -> b.ivListStatus.setIcon(R.drawable.ic_done_all, R.color.accent)
                "delivered" -> b.ivListStatus.setIcon(R.drawable.ic_done_all, R.color.muted)
                else -> b.ivListStatus.setIcon(R.drawable.ic_check, R.color.muted)
            }
        } else {
            b.ivListStatus.visibility = View.GONE
        }
        // Presence data wins over the peer's own flag. Either may be null, and null keeps the dot
        // hidden; only direct chats can show the dot.
        val online = chat.peer_presence?.online ?: chat.peer?.online
        b.onlineDot.visibility = if (chat.kind == "direct" && online == true) View.VISIBLE else View.GONE
        // Listeners are set again on every bind, so a recycled row reports its current chat rather
        // than the one it held before.
        b.root.setOnClickListener { onClick(chat) }
        // Returning true consumes the long press, so the click listener does not also fire.
        b.root.setOnLongClickListener { onLongClick(chat); true }
    }
}
