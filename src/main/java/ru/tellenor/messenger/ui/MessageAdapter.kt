/*
 * Binds a chat's message list to RecyclerView rows: each row is a bubble with author, avatar,
 * reply quote, attachments, reactions, forward and edit marks, time and delivery status. submit
 * diffs the new list against the old one by id and swaps it in, and onBindViewHolder then fills
 * the row using its neighbours in the list to decide grouping. Messages from one sender no more
 * than three minutes apart form a group, which sets top padding, bubble tail corners, avatar and
 * author visibility. Attachments are rebuilt as plain views on every bind, with two or more photos
 * or videos laid out as a grid by addMediaGrid. All user actions are passed out through the
 * constructor callbacks.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import java.text.SimpleDateFormat
import java.util.Locale

import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.ReactionIcons
import ru.tellenor.messenger.core.fmtSize
import ru.tellenor.messenger.core.fmtTime
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.loadAttachment
import ru.tellenor.messenger.core.setIcon
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.ReplyRef
import ru.tellenor.messenger.databinding.ItemMessageBinding
import ru.tellenor.messenger.net.Api

class MessageAdapter(
    private val onProfile: (Int) -> Unit,
    private val onReplyJump: (Long) -> Unit,
    private val onClick: (Message) -> Unit,
    private val onLongPress: (Message) -> Unit,
    private val onOpenPhotos: (List<Attachment>, Int) -> Unit,
    private val onOpenVideo: (Attachment) -> Unit,
    private val onFile: (Attachment) -> Unit,
    private val onReaction: (Message, String) -> Unit,
) : RecyclerView.Adapter<MessageAdapter.VH>() {

    /**
     * Compared with each message's sender id to decide isMine, which picks alignment, bubble
     * colour, tail side and whether the status icon shows.
     */
    var meId = 0
    var highlightId = 0L      // подсвечиваемое сообщение
    /**
     * Like meId, highlightId and showAuthors, this is a plain var with no change notification, so
     * rows already bound keep their old look until refreshItems or another bind runs.
     */
    var selectedIds: Set<Long> = emptySet()
    /**
     * Gates both the sender avatar and the author name, and only for messages that are not mine.
     */
    var showAuthors = false

    private var items: List<Message> = emptyList()
    private var density = 1f

    /**
     * Paired with getItemId, which returns the message id, so each id is expected to appear only
     * once in the list.
     */
    init { setHasStableIds(true) }

    /**
     * DiffUtil matches items by id. Two items count as unchanged only if the messages are equal
     * and their grouping with the neighbours on both sides is also the same.
     */
    fun submit(list: List<Message>) {
        val old = items
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = list.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == list[n].id
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == list[n] &&
                sameGroup(old.getOrNull(o - 1), old[o]) == sameGroup(list.getOrNull(n - 1), list[n]) &&
                sameGroup(old[o], old.getOrNull(o + 1)) == sameGroup(list[n], list.getOrNull(n + 1))
        })
        // items is swapped before dispatching, so getItemCount and onBindViewHolder already see
        // the new list when the notifications arrive. The diff runs on the calling thread, and
        // contents are compared with Message equality and the grouping with both neighbours,
        // which decides the avatar, the author and the bubble's corners.
        items = list
        diff.dispatchUpdatesTo(this)
    }

    // Принудительная перерисовка всех элементов.
    fun refreshItems() { if (itemCount > 0) notifyItemRangeChanged(0, itemCount) }

    override fun getItemId(position: Int) = items[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // The density is read from the parent on each holder creation and used by dp; a dp call
        // made before any holder exists uses the starting value 1.
        density = parent.context.resources.displayMetrics.density
        return VH(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val msg = items[position]
        // A null sender gives a null id, which never equals the Int meId, so such a message is
        // drawn as someone else's.
        val isMine = msg.sender?.id == meId
        val prev = items.getOrNull(position - 1)
        val next = items.getOrNull(position + 1)
        val groupedWithPrev = sameGroup(prev, msg)
        val groupedWithNext = sameGroup(msg, next)
        val ctx: Context = holder.itemView.context
        val b = holder.binding

        b.row.gravity = if (isMine) Gravity.END else Gravity.START
        // The top gap shrinks to dp(2) inside a group and is dp(8) at the start of one, so runs
        // from one sender stack closely together.
        b.row.setPadding(dp(8), if (groupedWithPrev) dp(2) else dp(8), dp(8), 0)
        b.row.setBackgroundColor(
            when {
                // Selection is checked first, so a message that is both selected and highlighted
                // shows the selection tint; a highlightId of 0 or below highlights nothing.
                selectedIds.contains(msg.id) -> 0x332F6FED      // выделенные сообщения
                highlightId > 0 && msg.id == highlightId -> 0x33FFC107  // подсвеченное сообщение
                else -> 0
            },
        )

        // Радиусы пузыря: хвостик со стороны отправителя.
        val r = dp(16).toFloat(); val rs = dp(4).toFloat()
        // GradientDrawable reads the pairs as top-left, top-right, bottom-right, bottom-left, so
        // both top corners are always round. For example, my message that is last in its group
        // gets dp(4) bottom-right and dp(16) bottom-left. Someone else's last message gets the
        // small corner at the bottom-left. A message grouped with the next one keeps all four
        // corners round.
        val radii = floatArrayOf(
            r, r, r, r,
            if (isMine && !groupedWithNext) rs else r,   // низ-право (x)
            if (isMine && !groupedWithNext) rs else r,   // низ-право (y)
            if (isMine || groupedWithNext) r else rs,    // низ-лево (x)
            if (isMine || groupedWithNext) r else rs,    // низ-лево (y)
        )
        // Аватар собеседника рисуем только в последней строке подряд идущей группы.
        val showAvatar = !isMine && showAuthors && !groupedWithNext
        // With three messages in a row from one sender, only the third has no grouped next
        // message, so only it shows the avatar, while the first alone shows the author name.
        b.avatarBox.visibility = if (showAvatar) View.VISIBLE else View.GONE
        if (showAvatar) bindSenderAvatar(holder, msg)
        // The click listener is set even when the box is hidden, and it does nothing when the
        // sender is null.
        b.avatarBox.setOnClickListener { msg.sender?.id?.let(onProfile) }
        // Имя автора — только у первого сообщения цепочки.
        b.tvAuthor.visibility = if (!isMine && showAuthors && !groupedWithPrev) View.VISIBLE else View.GONE
        b.tvAuthor.text = msg.sender?.name.orEmpty()

        val deleted = !msg.deleted_at.isNullOrEmpty()
        // Стикеры без подписи рисуем без цветного пузыря; у одиночного фото без подписи
        // время показывается плашкой поверх картинки.
        val attachments = msg.attachments ?: emptyList()
        // Counts as a sticker only if there is at least one attachment, every attachment name
        // starts with sticker_, and the body is empty. Such a bubble is drawn with no background
        // and only vertical padding.
        val isSticker = attachments.isNotEmpty() && attachments.all { it.name?.startsWith("sticker_") == true } && msg.body.isNullOrEmpty()
        val photoNoText = attachments.size == 1 && attachments[0].kind == "photo" &&
            msg.body.isNullOrEmpty() && msg.reply_to == null && msg.reactions.isNullOrEmpty() && !isSticker
        if (isSticker) {
            b.bubble.setBackgroundColor(0)
            b.bubble.setPadding(0, dp(2), 0, dp(2))
        } else {
            b.bubble.background = GradientDrawable().apply {
                setColor(ctx.getColor(if (isMine) R.color.bubbleMine else R.color.bubbleOther))
                cornerRadii = radii
            }
            b.bubble.setPadding(dp(10), dp(7), dp(10), dp(6))
        }
        // For a lone photo without text, the time and status are drawn as an overlay inside
        // bindAttachments, so the meta row is hidden. A deleted message binds no attachments, so
        // it keeps the meta row.
        b.metaRow.visibility = if (photoNoText && !deleted) View.GONE else View.VISIBLE
        // Текст тела.
        b.tvBody.text = if (deleted) "Сообщение удалено" else msg.body.orEmpty()
        // A deleted message always has text to show; a live message with a null or empty body
        // hides the body view.
        b.tvBody.visibility = if (b.tvBody.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        b.tvBody.alpha = if (deleted) 0.6f else 1f

        // Цитируемое сообщение (ответ).
        val reply = msg.reply_to
        // A deleted message never shows its quote, and the listener is cleared so a recycled row
        // cannot jump to an earlier message's reply.
        if (reply == null || deleted) {
            b.tvReply.visibility = View.GONE
            b.tvReply.setOnClickListener(null)
        } else {
            b.tvReply.visibility = View.VISIBLE
            b.tvReply.text = replyText(ctx, reply)
            // A missing reply id becomes 0, and any id of 0 or below leaves the quote visible but
            // neither clickable nor able to jump.
            val replyId = reply.id ?: 0
            b.tvReply.isClickable = replyId > 0
            b.tvReply.setOnClickListener { if (replyId > 0) onReplyJump(replyId.toLong()) }
        }

        // Вложения.
        b.llAttachments.removeAllViews()
        // Attachment views were cleared just above, so each bind rebuilds them from scratch;
        // deleted messages get none.
        if (!deleted) bindAttachments(holder, msg, photoNoText, isMine)

        // Реакции: по нажатию передаём emoji этой реакции.
        b.llReactions.removeAllViews()
        // Reaction chips are rebuilt on every bind, just like attachments; a null list is treated
        // as empty and hides the row.
        val reactions = msg.reactions ?: emptyList()
        b.llReactions.visibility = if (reactions.isEmpty()) View.GONE else View.VISIBLE
        reactions.forEach { reaction ->
            val chip = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(4), dp(8), dp(4))
                setBackgroundResource(R.drawable.bg_chip)
                setOnClickListener { reaction.emoji?.let { onReaction(msg, it) } }
            }
            val icon = ImageView(ctx).apply {
                // The icon is chosen from the emoji, and it is tinted accent only when reaction.me
                // is true; null or false falls back to muted.
                setIcon(
                    ReactionIcons.iconFor(reaction.emoji),
                    if (reaction.me == true) R.color.accent else R.color.muted,
                )
            }
            chip.addView(icon, LinearLayout.LayoutParams(dp(15), dp(15)))
            chip.addView(TextView(ctx).apply {
                // A missing count is shown as 0.
                text = (reaction.count ?: 0).toString()
                textSize = 11f
                setTextColor(ctx.getColor(if (reaction.me == true) R.color.accent else R.color.muted))
                setPadding(dp(4), 0, 0, 0)
            })
            b.llReactions.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(4) })
        }

        // Пересланное сообщение.
        b.tvForward.visibility = if (msg.forward_from_name.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The text is set even when the view is hidden, so with no forward name it holds only the
        // prefix.
        b.tvForward.text = "Переслано от " + msg.forward_from_name.orEmpty()
        // The edited mark is suppressed on deleted messages even when edited_at is set.
        b.tvEdited.visibility = if (msg.edited_at.isNullOrEmpty() || deleted) View.GONE else View.VISIBLE

        // Время и статус.
        b.tvTime.text = fmtTime(msg.created_at)
        b.ivStatus.visibility = if (isMine) View.VISIBLE else View.GONE
        // A pending state overrides any status. "read" and "delivered" both show the double tick
        // and differ only in colour. Any other or null status shows a single check.
        if (msg.pending) b.ivStatus.setIcon(R.drawable.ic_clock, R.color.muted)
        else when (msg.status) {
            "read" -> b.ivStatus.setIcon(R.drawable.ic_done_all, R.color.accent)
            "delivered" -> b.ivStatus.setIcon(R.drawable.ic_done_all, R.color.muted)
            else -> b.ivStatus.setIcon(R.drawable.ic_check, R.color.muted)
        }

        // Attachment views that have their own click listeners take the touch themselves rather
        // than passing it to the bubble, which is why each of them wires onLongPress again.
        b.bubble.setOnLongClickListener { onLongPress(msg); true }
        b.bubble.setOnClickListener { onClick(msg) }
    }

    /**
     * Initials are always set first, so they stay as the fallback shown while loading, on error,
     * or when no URL can be built.
     */
    private fun bindSenderAvatar(holder: VH, msg: Message) {
        val sender = msg.sender
        val b = holder.binding
        b.tvAvatar.text = initials(sender?.name)

        // Если avatar пустой, ссылку строим по id отправителя.
        val avatarUrl = sender?.avatar?.takeIf { it.isNotBlank() }
            ?: sender?.id?.takeIf { it > 0 }?.let { "/api/avatars/user/$it" }

        // No URL means a blank avatar and a sender id that is missing or not positive. The image
        // is cleared so a recycled row shows no earlier picture.
        if (avatarUrl == null) {
            b.ivSenderAvatar.setImageDrawable(null)
            b.ivSenderAvatar.visibility = View.GONE
            b.tvAvatar.visibility = View.VISIBLE
            return
        }

        // While the request runs, both the cleared image view and the initials are visible.
        // onSuccess then hides the initials, and onError hides the image again.
        b.tvAvatar.visibility = View.VISIBLE
        b.ivSenderAvatar.setImageDrawable(null)
        b.ivSenderAvatar.visibility = View.VISIBLE
        // Both a stored avatar and the id-based path built above go through Api.absolute before
        // being loaded.
        val url = Api.absolute(avatarUrl)
        val loader = Coil.imageLoader(b.ivSenderAvatar.context)
        // The request targets the image view directly and uses its listener callbacks to swap
        // visibility between the image and the initials.
        val request = ImageRequest.Builder(b.ivSenderAvatar.context)
            .data(url)
            .target(b.ivSenderAvatar)
            .crossfade(true)
            .listener(
                onError = { _, _ ->
                    b.ivSenderAvatar.visibility = View.GONE
                    b.tvAvatar.visibility = View.VISIBLE
                },
                onSuccess = { _, _ ->
                    b.ivSenderAvatar.visibility = View.VISIBLE
                    b.tvAvatar.visibility = View.GONE
                },
            )
            .build()
        loader.enqueue(request)
    }

    /**
     * A blank or missing sender name becomes "Сообщение", and a blank body becomes "вложение", so
     * both spans always cover non-empty text.
     */
    private fun replyText(ctx: Context, reply: ReplyRef): CharSequence {
        val author = reply.sender_name?.takeIf { it.isNotBlank() } ?: "Сообщение"
        val text = reply.body?.takeIf { it.isNotBlank() } ?: "вложение"
        // Take a five-character author: bold and accent cover 0 to 5. The newline sits at index 5,
        // and the muted span starts at 6 and runs to the end.
        return SpannableStringBuilder("$author\n$text").apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, author.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(ctx.getColor(R.color.accent)), 0, author.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(ctx.getColor(R.color.muted)), author.length + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Photos, videos and video notes count as media. With two or more media the grid is added
     * first and only the other attachments follow as separate views. With fewer, every attachment,
     * including a lone photo or video, goes through the per-kind branches below.
     */
    private fun bindAttachments(holder: VH, msg: Message, photoNoText: Boolean, isMine: Boolean) {
        val ctx = holder.itemView.context
        val attachments = msg.attachments ?: emptyList()
        // Gallery indexes refer to this photo-only list, so videos never shift a photo's position.
        val photos = attachments.filter { it.kind == "photo" }            // только фото в галерею
        val media = attachments.filter { it.kind == "photo" || it.kind == "video" || it.kind == "video_note" }
        // 2+ медиа — сеткой с общей галереей; остальные вложения идут под ней.
        if (media.size >= 2) addMediaGrid(holder, msg, media, photos)
        // Take three photos and a PDF: media has size 3, so the grid holds the photos and only the
        // PDF reaches this loop. With one photo and a PDF, both pass the filter.
        attachments.filter { media.size < 2 || it !in media }.forEach { att ->
            // Стикеры: имя sticker_*, рисуем без рамки.
            if (att.name?.startsWith("sticker_") == true) {
                holder.binding.llAttachments.addView(
                    ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER; loadAttachment(att.url) },
                    LinearLayout.LayoutParams(dp(140), dp(140)),
                )
                return@forEach
            }
            when (att.kind) {
                "photo" -> {
                    // Высота по соотношению сторон с ограничением сверху и снизу.
                    val maxW = dp(220)
                    // Integer math: at density 2, maxW is 440. A 1000×2000 photo gives 880, which
                    // is clamped down to dp(300)=600. A wide 2000×500 photo gives 110, which is
                    // raised to dp(120)=240. Missing or non-positive sizes fall back to dp(170).
                    val height = if ((att.width ?: 0) > 0 && (att.height ?: 0) > 0) {
                        (maxW * att.height!! / att.width!!).coerceIn(dp(120), dp(300))
                    } else dp(170)
                    val iv = ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = ctx.getDrawable(R.drawable.bg_media)
                        clipToOutline = true
                        loadAttachment(att.thumb_url ?: att.url)
                    }
                    // The photo kind was already checked, so this attachment is in photos. The
                    // index tells the gallery which photo to open first.
                    val photoIndex = photos.indexOf(att)
                    // Фрейм: фото + (для фото без подписи) плашка времени в углу поверх картинки.
                    val frame = FrameLayout(ctx).apply {
                        background = ctx.getDrawable(R.drawable.bg_media)
                        clipToOutline = true
                        setOnClickListener { onOpenPhotos(photos, photoIndex) }
                        setOnLongClickListener { onLongPress(msg); true }
                    }
                    frame.addView(iv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    // The overlay is not clickable, so taps on it reach the frame and open the
                    // gallery.
                    if (photoNoText) {
                        val overlay = LinearLayout(ctx).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setBackgroundResource(R.drawable.bg_time_overlay)
                            setPadding(dp(7), dp(3), dp(7), dp(3))
                            isClickable = false
                        }
                        overlay.addView(TextView(ctx).apply {
                            text = fmtTime(msg.created_at)
                            textSize = 10f
                            setTextColor(0xFFFFFFFF.toInt())
                        })
                        // This repeats the meta row's status rule (pending, then read or
                        // delivered, then single check), but tints every state onAccent so it
                        // stays readable over the picture.
                        if (isMine) overlay.addView(ImageView(ctx).apply {
                            when {
                                msg.pending -> setIcon(R.drawable.ic_clock, R.color.onAccent)
                                msg.status == "read" -> setIcon(R.drawable.ic_done_all, R.color.onAccent)
                                msg.status == "delivered" -> setIcon(R.drawable.ic_done_all, R.color.onAccent)
                                else -> setIcon(R.drawable.ic_check, R.color.onAccent)
                            }
                        }, LinearLayout.LayoutParams(dp(13), dp(13)).apply { marginStart = dp(3) })
                        frame.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(6), dp(6)) })
                    }
                    holder.binding.llAttachments.addView(
                        frame, LinearLayout.LayoutParams(maxW, height).apply { topMargin = dp(4) })
                }
                // Видеокружок и обычное видео — превью с кнопкой play.
                "video_note", "video" -> {
                    // Video notes and plain videos get the same fixed dp(220)×dp(150) preview with
                    // a centred play button.
                    val box = FrameLayout(ctx).apply {
                        background = ctx.getDrawable(R.drawable.bg_media)
                        clipToOutline = true
                        setOnClickListener { onOpenVideo(att) }
                        addView(ImageView(ctx).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            loadAttachment(att.thumb_url ?: att.url)
                        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        addView(ImageView(ctx).apply {
                            setIcon(R.drawable.ic_play, R.color.onAccent)
                            background = ctx.getDrawable(R.drawable.bg_accent_circle)
                            setPadding(dp(12), dp(12), dp(12), dp(12))
                        }, FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER))
                        // По зажатию открывается меню сообщения,
                        // короткое нажатие открывает видео.
                        setOnLongClickListener { onLongPress(msg); true }
                    }
                    holder.binding.llAttachments.addView(
                        box, LinearLayout.LayoutParams(dp(220), dp(150)).apply { topMargin = dp(4) })
                }
                "voice" -> {
                    val view = VoicePlayerView(ctx).apply {
                        bind(att)
                        setOnLongClickListener { onLongPress(msg); true }
                    }
                    // At density 2 on a 720-pixel screen, 720−192=528 is compared with
                    // dp(260)=520, so the player is 520 pixels wide.
                    val pW = minOf(dp(260), ctx.resources.displayMetrics.widthPixels - dp(96))
                    holder.binding.llAttachments.addView(
                        view, LinearLayout.LayoutParams(pW, dp(64)).apply { topMargin = dp(4) })
                }
                else -> {
                    // Any kind not matched above, including a null kind, is shown as a file chip.
                    val chip = LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(10), dp(8), dp(10), dp(8))
                        setBackgroundResource(R.drawable.bg_chip)
                        setOnClickListener { onFile(att) }
                    }
                    chip.addView(ImageView(ctx).apply {
                        setIcon(R.drawable.ic_file, R.color.accent)
                    }, LinearLayout.LayoutParams(dp(22), dp(22)))
                    val info = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(10), 0, 0, 0)
                    }
                    info.addView(TextView(ctx).apply {
                        text = att.name ?: "Файл"
                        textSize = 13f
                        maxLines = 1
                        // Middle ellipsis keeps both the start and the end of a long file name
                        // visible on one line.
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                        setTextColor(ctx.getColor(R.color.text))
                    })
                    info.addView(TextView(ctx).apply {
                        text = fmtSize(att.size)
                        textSize = 11f
                        setTextColor(ctx.getColor(R.color.muted))
                    })
                    chip.addView(info)
                    chip.setOnLongClickListener { onLongPress(msg); true }
                    holder.binding.llAttachments.addView(
                        chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
                }
            }
        }
    }

    // Сетка вложений: до 4 плиток, +N на последней; клик по фото открывает общую галерею по индексу.
    private fun addMediaGrid(holder: VH, msg: Message, media: List<Attachment>, photos: List<Attachment>) {
        // The grid can only be reached with at least two media, so it always has two or more
        // tiles.
        val ctx = holder.itemView.context
        // Up to four media use two columns; five or more switch to three, yet still show only four
        // tiles.
        val cols = if (media.size <= 4) 2 else 3
        // On a screen 1080 pixels wide at density 2.5, sz is 842. With three columns, cell =
        // (842−65)/3 − 15 = 244 pixels.
        val sz = (ctx.resources.displayMetrics.widthPixels * 0.78f).toInt()
        val cell = (sz - dp(26)) / cols - dp(6)
        val grid = GridLayout(ctx).apply { columnCount = cols }
        media.take(4).forEachIndexed { i, a ->
            val tile = FrameLayout(ctx).apply {
                background = ctx.getDrawable(R.drawable.bg_media)
                clipToOutline = true
                setOnClickListener {
                    // Take media of [video, photo, photo]: the second tile opens the gallery at
                    // photo index 0, and the first tile opens the video.
                    if (a.kind == "photo") onOpenPhotos(photos, photos.indexOf(a)) else onOpenVideo(a)
                }
                // Долгое нажатие по плитке открывает то же меню, что и пузырёк.
                setOnLongClickListener { onLongPress(msg); true }
            }
            tile.addView(ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                loadAttachment(a.thumb_url ?: a.url)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            if (a.kind != "photo") {
                tile.addView(ImageView(ctx).apply {
                    setIcon(R.drawable.ic_play, R.color.onAccent)
                    background = ctx.getDrawable(R.drawable.bg_accent_circle)
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                }, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
            }
            // The fourth tile carries a dimmed "+N" for the hidden rest. With seven media it reads
            // +3.
            if (i == 3 && media.size > 4) {
                tile.addView(TextView(ctx).apply {
                    text = "+${media.size - 4}"
                    textSize = 18f
                    gravity = Gravity.CENTER
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundColor(0x99000000.toInt())
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            // Tiles fill rows left to right. With three columns the fourth tile lands at row 1,
            // column 0.
            val params = GridLayout.LayoutParams(GridLayout.spec(i / cols), GridLayout.spec(i % cols)).apply {
                width = cell; height = cell; setMargins(dp(2), dp(2), dp(2), dp(2))
            }
            grid.addView(tile, params)
        }
        holder.binding.llAttachments.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // Группировка: одинаковый отправитель в пределах 3 минут.
    private fun sameGroup(a: Message?, b: Message?): Boolean {
        // Null neighbours mark the list edges, so the first and last items are never grouped
        // outward.
        if (a == null || b == null) return false
        if (a.sender?.id != b.sender?.id) return false
        // Only the first 19 characters are parsed, matching the pattern. A null or unparsable time
        // makes runCatching return null, and the pair is then not grouped.
        val ta = runCatching { timeFormat.parse(a.created_at?.take(19) ?: "") }.getOrNull()
        val tb = runCatching { timeFormat.parse(b.created_at?.take(19) ?: "") }.getOrNull()
        if (ta == null || tb == null) return false
        // The difference is absolute and the bound is inclusive, so messages exactly 180000 ms
        // apart still group, in either order.
        return kotlin.math.abs(tb.time - ta.time) <= 180_000
    }
    /**
     * Declared after sameGroup but set up when the adapter is constructed, so it exists before any
     * diff or bind uses it.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    /**
     * Truncates toward zero. At density 2.75, dp(7) is 19.25, which becomes 19 pixels.
     */
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * Holds only the generated binding; all per-message state is set afresh in onBindViewHolder.
     */
    class VH(val binding: ItemMessageBinding) : RecyclerView.ViewHolder(binding.root)
}
