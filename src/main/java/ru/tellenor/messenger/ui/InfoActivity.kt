/*
 * Shows a chat's info screen: a header with the title and group avatar, and four tabs that all
 * share one RecyclerView for media thumbnails, files, links and members. onCreate reads the chat
 * id and wires the tabs and buttons. loadChat then fetches the chat and only afterwards opens the
 * first tab, because the members tab and the invite rights read the cached chat. Each tab loader
 * replaces the layout manager and adapter, then fills them in lifecycleScope; media results are
 * kept so the viewer can page through the photos. Uploading an avatar and adding members both end
 * by reloading the chat and showing a tab again.
 */
package ru.tellenor.messenger.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.fmtSize
import ru.tellenor.messenger.core.fmtTime
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.core.avatarUrl
import ru.tellenor.messenger.core.loadAvatar
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.GalleryItem
import ru.tellenor.messenger.databinding.ActivityInfoBinding
import ru.tellenor.messenger.media.Documents
import ru.tellenor.messenger.media.ImageCompress
import ru.tellenor.messenger.net.Api

class InfoActivity : AppCompatActivity() {

    lateinit var binding: ActivityInfoBinding
    /**
     * Stays 0 when the intent has no chat id extra; that 0 is still passed to every Api call.
     */
    var chatId = 0
    private var chat: Chat? = null
    /**
     * Remembers the shown tab so that an avatar upload can reload the chat and redisplay the same
     * tab.
     */
    var tabIndex = 0
    /** Последняя загруженная лента медиа — нужна просмотру, чтобы листать фото соседними. */
    var mediaItems: List<GalleryItem> = emptyList()

    /** Выбор изображения из галереи для аватарки группы. */
    private val pickAvatar =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) uploadAvatar(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root)
        chatId = intent.getIntExtra(EXTRA_CHAT_ID, 0)

        binding.btnBack.setOnClickListener { finish() }
        // The order of these labels sets positions 0 to 3, which loadTab's when branch and the
        // invite check on position 3 depend on.
        listOf("Медиа", "Файлы", "Ссылки", "Участники").forEach {
            binding.tabs.addTab(binding.tabs.newTab().setText(it))
        }
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabIndex = tab.position
                loadTab(tab.position)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        binding.btnInvite.setOnClickListener { invite() }
        // Аватарка меняется нажатием по ней же.
        binding.tvChatAvatar.setOnClickListener { pickAvatar.launch("image/*") }
        binding.ivChatAvatar.setOnClickListener { pickAvatar.launch("image/*") }
        // The listener is added after the tabs are created, so the first tab is loaded here, once
        // the chat request has finished.
        loadChat { loadTab(0) }
    }

    /**
     * Грузим чат: шапку и список участников — всё оттуда.
     */
    fun loadChat(onReady: () -> Unit) {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Any request error becomes null, shows a toast and leaves the header and the cached
            // chat as they were.
            runCatching { Api.chat(chatId).chat }.getOrNull()?.let {
                chat = it
                binding.tvTitle.text = it.title ?: "Чат"
                binding.tvChatAvatar.text = initials(it.title)
                // Аватарка группы в шапке: фото если есть, иначе инициалы.
                val av = it.avatarUrl()
                if (av == null) {
                    binding.tvChatAvatar.visibility = View.VISIBLE
                    binding.ivChatAvatar.visibility = View.GONE
                } else {
                    binding.tvChatAvatar.visibility = View.GONE
                    binding.ivChatAvatar.loadAvatar(av)
                }
            } ?: toast("Не удалось загрузить чат")
            binding.progress.visibility = View.GONE
            // Runs whether or not the chat loaded, so tabs still open; with no chat, the members
            // list is empty and canInvite is false.
            onReady()
        }
    }

    /** Сжимаем выбор галереи и заливаем аватарку группы. */
    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            // Compression runs before the spinner appears; null means the picked image could not
            // be read, and nothing is uploaded.
            val compressed = ImageCompress.fromUri(this@InfoActivity, uri)
            if (compressed == null) {
                toast("Не удалось прочитать изображение")
                return@launch
            }
            binding.progress.visibility = View.VISIBLE
            runCatching { Api.uploadAvatar(chatId, compressed.file) }
                .onSuccess {
                    toast("Аватар группы обновлён")
                    // Reloading the chat refreshes the header, so the new photo appears, and keeps
                    // the user on the tab they had open.
                    loadChat { loadTab(tabIndex) }
                }
                .onFailure { toast(it.message) }
            binding.progress.visibility = View.GONE
        }
    }

    fun loadTab(position: Int) {
        tabIndex = position
        // The button shows only on the members tab, and only when the cached chat grants the
        // rights.
        binding.btnInvite.visibility =
            if (position == 3 && canInvite()) View.VISIBLE else View.GONE
        when (position) {
            0 -> loadMedia()
            1 -> loadFiles()
            2 -> loadLinks()
            3 -> loadMembers()
        }
    }

    /**
     * Управлять составом группы может владелец или администратор; обычный
     * участник видит состав, но кнопку не получает.
     */
    private fun canInvite(): Boolean {
        val c = chat ?: return false
        // For example, kind "group" with my_role "member" gives false, and any kind other than
        // "group" gives false whatever the role.
        return c.kind == "group" && (c.my_role == "owner" || c.my_role == "admin")
    }

    /** Медиа — сетка эскизов в три колонки. */
    private fun loadMedia() {
        binding.progress.visibility = View.VISIBLE
        binding.rvInfo.layoutManager = GridLayoutManager(this, 3)
        // Each call builds a fresh adapter, so a slower earlier request submits into an adapter
        // that is no longer attached.
        val adapter = MediaAdapter { openMedia(it) }
        binding.rvInfo.adapter = adapter
        lifecycleScope.launch {
            // On failure a toast is shown and an empty list is submitted, which clears the grid.
            val items = runCatching { Api.gallery(chatId, "media").items }
                .onFailure { toast(it.message) }
                .getOrNull().orEmpty()
            adapter.submit(items)
            // openMedia reads this list to find the neighbouring photos of a tapped item.
            mediaItems = items
            binding.progress.visibility = View.GONE
        }
    }

    /** Фото листаем вместе с соседями по сетке; видео открываем одно. */
    private fun openMedia(item: GalleryItem) {
        // Items without a url do nothing when tapped.
        val url = item.url ?: return
        if (item.kind == "photo") {
            // Example: mediaItems [photo A, video B, photo C] gives photos [A, C]; tapping C opens
            // the viewer at index 1 with two urls.
            val photos = mediaItems.filter { it.kind == "photo" && it.url != null }
            val urls = photos.mapNotNull { it.url }
            if (urls.isEmpty()) return
            // idx counts among the photos that have a url, as urls does; the clamp keeps an item
            // missing from mediaItems (indexOf gives -1) at 0.
            val idx = photos.indexOf(item).coerceIn(0, urls.size - 1)
            startActivity(
                Intent(this, ViewerActivity::class.java)
                    .putExtra(ViewerActivity.EXTRA_VIDEO, false)
                    .putStringArrayListExtra(ViewerActivity.EXTRA_URLS, ArrayList(urls))
                    .putExtra(ViewerActivity.EXTRA_INDEX, idx),
            )
        } else {
            // Any kind other than "photo" is sent as a single video url, with no index.
            startActivity(
                Intent(this, ViewerActivity::class.java)
                    .putExtra(ViewerActivity.EXTRA_VIDEO, true)
                    .putStringArrayListExtra(ViewerActivity.EXTRA_URLS, arrayListOf(url)),
            )
        }
    }

    /**
     * Файлы — списком. Нажатие скачивает файл через [Documents].
     */
    private fun loadFiles() {
        binding.progress.visibility = View.VISIBLE
        binding.rvInfo.layoutManager = LinearLayoutManager(this)
        val adapter = RowAdapter()
        binding.rvInfo.adapter = adapter
        lifecycleScope.launch {
            val items = runCatching { Api.gallery(chatId, "files").items }
                .onFailure { toast(it.message) }
                .getOrNull().orEmpty()
            // listOfNotNull drops missing parts before joining; a file with no sender shows only
            // its size and time, separated by " · ".
            adapter.submit(items.map { item ->
                RowItem(
                    title = item.name ?: "Файл",
                    subtitle = listOfNotNull(
                        item.sender?.name,
                        fmtSize(item.size),
                        fmtTime(item.created_at),
                    ).joinToString(" · "),
                ) {
                    // A missing url is passed on as an empty string.
                    Documents.download(
                        this@InfoActivity, item.url.orEmpty(),
                        item.name ?: "Файл", item.mime,
                    )
                }
            })
            binding.progress.visibility = View.GONE
        }
    }

    /**
     * Each link is shown as a row whose title is the raw url, with the sender and time below it.
     */
    private fun loadLinks() {
        binding.progress.visibility = View.VISIBLE
        binding.rvInfo.layoutManager = LinearLayoutManager(this)
        val adapter = RowAdapter()
        binding.rvInfo.adapter = adapter
        lifecycleScope.launch {
            val items = runCatching { Api.gallery(chatId, "links").items }
                .onFailure { toast(it.message) }
                .getOrNull().orEmpty()
            adapter.submit(items.map { item ->
                RowItem(
                    title = item.url.orEmpty(),
                    subtitle = listOfNotNull(item.sender?.name, fmtTime(item.created_at)).joinToString(" · "),
                ) {
                    item.url?.let {
                        // runCatching keeps a url that no installed app can open from crashing the
                        // screen; such a tap does nothing.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                    }
                }
            })
            binding.progress.visibility = View.GONE
        }
    }

    /**
     * Участники берутся из уже загруженного чата, без отдельного запроса.
     */
    private fun loadMembers() {
        // No spinner and no request here: the members come from the chat cached by loadChat, and
        // are empty if it failed.
        binding.rvInfo.layoutManager = LinearLayoutManager(this)
        val adapter = RowAdapter()
        binding.rvInfo.adapter = adapter
        val members = chat?.members.orEmpty()
        adapter.submit(members.map { m ->
            RowItem(
                title = m.name ?: m.username ?: "Сотрудник",
                subtitle = m.position.orEmpty(),
                extra = when (m.role) {
                    "owner" -> "владелец"
                    "admin" -> "админ"
                    else -> ""
                },
                avatar = "initials",
            ) {
                ContactDialog.show(this, m.id)
            }
        })
    }

    // ── Участники ─────────────────────────────────────────────────────────

    private fun invite() {
        // Ids come from the cached chat; if it is missing, the set is empty and every user is
        // offered.
        val existing = chat?.members?.map { it.id }.orEmpty().toSet()
        lifecycleScope.launch {
            // A failed user list shows the error and stops before any sheet opens.
            val all = runCatching { Api.users().users.orEmpty() }
                .getOrElse {
                    toast(it.message)
                    return@launch
                }
            // For example, with five users of whom three are already members, only the other two
            // are listed.
            val users = all.filter { it.id !in existing }
            if (users.isEmpty()) {
                toast("Все сотрудники уже в группе")
                return@launch
            }
            // The labels are built in the same order as users, so each picked index maps straight
            // back to users[index].
            SheetMenu.multiChoice(
                this@InfoActivity,
                "Добавить участников",
                users.map { it.name ?: it.username ?: "Сотрудник" },
            ) { picked ->
                if (picked.isEmpty()) return@multiChoice
                lifecycleScope.launch {
                    // Sends all the chosen ids in a single request; the sheet's callback starts a
                    // new coroutine for it.
                    runCatching { Api.addMembers(chatId, picked.map { users[it].id }) }
                        .onSuccess {
                            toast("Участники добавлены")
                            // Перечитываем чат, чтобы список участников сразу
                            // показал добавленных, а не остался на старом снимке.
                            loadChat { loadTab(3) }
                        }
                        .onFailure { toast(it.message) }
                }
            }
        }
    }

    companion object {
        /**
         * Callers put the chat id under this key; onCreate reads it back with a default of 0.
         */
        const val EXTRA_CHAT_ID = "chat_id"
    }
}
