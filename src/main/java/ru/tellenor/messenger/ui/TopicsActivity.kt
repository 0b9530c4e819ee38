/*
 * Shows one group chat's topics as a list: a fixed general-chat row first, then one row per topic.
 * Tapping a row opens it in a chat screen, and long-pressing a topic opens a sheet for renaming it
 * or changing its icon. The chat id comes from the launching intent, and onCreate finishes before
 * inflating the layout when that id is not positive. Every onResume calls load, which renders
 * cached chat and topics at once, then asks Api for both, saves what succeeded to Cache and
 * renders again. After a successful topic update the screen reloads through the same path.
 */
package ru.tellenor.messenger.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.TopicIcons
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.fmtTime
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Topic
import ru.tellenor.messenger.databinding.ActivityTopicsBinding
import ru.tellenor.messenger.net.Api

class TopicsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTopicsBinding
    /**
     * Long-press only acts on real topics that have an id, so the general row ignores it. Failures
     * other than cancellation become a toast.
     */
    private val adapter = TopicAdapter(
        onClick = { openTopic(it) },
        onLongClick = { row ->
            if (!row.general && row.id != null) {
                try { showTopicMenu(row) } catch (e: Exception) { if (!e.isCancellation()) toast("Не удалось открыть тему") }
            }
        }
    )
    /**
     * Keeps the last chat that was rendered, so a later render with a null chat still fills the
     * general row from it.
     */
    private var chat: Chat? = null
    private var chatId = 0
    /**
     * Starts as the intent extra and is replaced by the server title whenever that title is
     * non-null.
     */
    private var chatTitle = ""

    companion object {
        const val EXTRA_CHAT_ID = "chat_id"
        const val EXTRA_TITLE = "title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatId = intent.getIntExtra(EXTRA_CHAT_ID, 0)
        chatTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        if (chatId <= 0) {
            toast("Чат не найден")
            finish()
            return
        }
        binding = ActivityTopicsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root)

        binding.tvTitle.text = chatTitle.ifEmpty { "Темы" }
        binding.rvTopics.layoutManager = LinearLayoutManager(this)
        binding.rvTopics.adapter = adapter
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java).putExtra(InfoActivity.EXTRA_CHAT_ID, chatId))
        }
        binding.fabNew.setOnClickListener {
            startActivity(NewChatActivity.intent(this, NewChatActivity.MODE_TOPIC, chatId, binding.tvTitle.text.toString()))
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // Also covers the early-finish path in onCreate, where binding is never assigned.
        if (chatId <= 0 || !::binding.isInitialized) return
        // Show cached data right away, then refresh from the server
        val cachedChat = Cache.loadChat(chatId)
        val cachedTopics = Cache.loadTopics(chatId)
        // The spinner shows only when nothing is cached. Otherwise the cached data is drawn
        // immediately while the refresh runs.
        if (cachedChat == null && cachedTopics.isEmpty()) binding.progress.visibility = View.VISIBLE else {
            render(cachedChat, cachedTopics)
            binding.progress.visibility = View.GONE
        }
        lifecycleScope.launch {
            // The two requests run one after the other, and each is wrapped on its own so a failed
            // chat request does not skip the topics request.
            val chatRes = runCatching { Api.chat(chatId).chat }
            val topicsRes = runCatching { Api.topics(chatId).topics.orEmpty() }
            chatRes.getOrNull()?.let(Cache::saveChat)
            // Topics are cached only on success. A successful empty list overwrites the cache,
            // while a failure leaves the old list in place.
            if (topicsRes.isSuccess) Cache.saveTopics(chatId, topicsRes.getOrNull().orEmpty())
            val resolvedChat = chatRes.getOrNull() ?: cachedChat
            val topics = if (topicsRes.isSuccess) topicsRes.getOrNull().orEmpty() else cachedTopics
            // The toast appears only when both requests failed and the cache had no topics. For
            // example, a failed chat request with successful topics shows no toast and renders
            // with the cached chat.
            if (chatRes.isFailure && topicsRes.isFailure && cachedTopics.isEmpty()) {
                toast(chatRes.exceptionOrNull()?.message ?: "Не удалось загрузить темы")
            }
            render(resolvedChat, topics)
            binding.progress.visibility = View.GONE
        }
    }

    private fun openTopic(row: TopicRow) {
        if (chatId <= 0) {
            toast("Чат не найден")
            finish()
            return
        }
        // For topic rows an id that is missing or not positive gives null. For example, an id of 0
        // leads to the "Тема недоступна" toast below. The general row keeps a null id and opens
        // with no topic.
        val topicId = row.id?.takeIf { !row.general && it > 0 }
        if (!row.general && topicId == null) {
            toast("Тема недоступна")
            return
        }
        try {
            startActivity(ChatActivity.intent(this, chatId, topicId, row.title))
        } catch (e: Exception) {
            if (!e.isCancellation()) toast("Не удалось открыть тему")
        }
    }

    private fun showTopicMenu(row: TopicRow) {
        // A non-null id is already ensured by the long-press check.
        val topicId = row.id ?: return
        SheetMenu.show(this, row.title, listOf(
            SheetMenu.Item(R.drawable.ic_edit, "Изменить название", action = {
                SheetMenu.prompt(this, "Название темы", row.title, "Название") { updateTopic(topicId, title = it, icon = row.icon) }
            }),
            SheetMenu.Item(R.drawable.ic_topic, "Сменить иконку", action = {
                val icons = (TopicIcons.keys + "").map { key ->
                    SheetMenu.Item(
                        TopicIcons.res(key),
                        if (key.isEmpty()) "Без иконки" else TopicIcons.label(key),
                        action = { updateTopic(topicId, title = row.title, icon = key) },
                    )
                }
                SheetMenu.show(this, "Иконка темы", icons)
            })
        ))
    }

    private fun updateTopic(topicId: Int, title: String, icon: String) {
        lifecycleScope.launch {
            runCatching { Api.updateTopic(topicId, title, icon) }.onSuccess { load() }
                .onFailure { toast(it.message) }
        }
    }

    private fun render(data: Chat?, topics: List<Topic>) {
        data?.let {
            chat = it
            chatTitle = it.title ?: chatTitle
            binding.tvTitle.text = chatTitle
        }
        // The general row is always first and uses the chat's last message and my_unread, with
        // fixed text and zero when no chat is known.
        val rows = mutableListOf(TopicRow(
            id = null,
            title = "Общий чат",
            preview = chat?.last_message?.body ?: "Все сообщения группы",
            time = fmtTime(chat?.last_message?.created_at),
            unread = chat?.my_unread ?: 0,
            general = true,
        ))
        rows += topics.map { topic ->
            TopicRow(
                id = topic.id,
                title = topic.title ?: "Тема",
                preview = topic.last_message?.body ?: "Пока нет сообщений",
                time = fmtTime(topic.last_message?.created_at),
                unread = topic.unread_count ?: 0,
                icon = topic.icon.orEmpty(),
            )
        }
        adapter.submit(rows)
        // The empty label depends only on topics, because the general row is always present.
        binding.tvEmpty.visibility = if (topics.isEmpty()) View.VISIBLE else View.GONE
    }
}
