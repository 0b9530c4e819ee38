/*
 * Runs one of three creation flows, picked by the mode extra: starting a direct chat with one
 * person, creating a group from selected people, or adding a topic to an existing group. onCreate
 * reads the mode, chat id and title from the intent, shows the matching section and starts loading
 * the user list into both adapters. In direct mode, tapping a person creates the chat at once;
 * group and topic modes wait for the create button. Each request runs in lifecycleScope with
 * setBusy around it, and on success opens the new chat or topics list and finishes this screen.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.TopicIcons
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.User
import ru.tellenor.messenger.databinding.ActivityNewChatBinding
import ru.tellenor.messenger.net.Api
import kotlinx.coroutines.launch

/** Создание нового диалога / группы / темы. */
class NewChatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNewChatBinding
    /**
     * Defaults to direct; any unrecognised mode string also falls into the else branch of onCreate
     * and is shown as a direct chat.
     */
    private var mode = MODE_DIRECT
    /**
     * Stays 0 when the extra is absent; only createTopic sends it.
     */
    private var chatId = 0
    private var chatTitle = ""
    /**
     * A tap on a row in the direct list starts creation immediately, with no confirm step.
     */
    private val directAdapter = PersonAdapter(false) { createDirect(it) }
    /**
     * The click callback does nothing here; the chosen members are read later through
     * selectedIds() when the group is created.
     */
    private val groupAdapter = PersonAdapter(true) { }
    /**
     * Full list from the last load; filter always works from this list, so clearing the search
     * restores everyone.
     */
    private var people: List<User> = emptyList()
    /**
     * Empty until setupTopicIcons sets a key, and it stays empty outside topic mode.
     */
    private var topicIcon = ""       // выбранный ключ иконки темы

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before inflating so the layout setup below can branch on it.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_DIRECT
        chatId = intent.getIntExtra(EXTRA_CHAT_ID, 0)
        chatTitle = intent.getStringExtra(EXTRA_CHAT_TITLE) ?: ""
        binding = ActivityNewChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // btnCreate is hidden in direct mode, so only the root is passed; group and topic modes
        // also pass the button.
        if (mode == MODE_DIRECT) applyEdge(binding.root)
        else applyEdge(binding.root, binding.btnCreate)

        binding.btnBack.setOnClickListener { finish() }
        binding.rvPeople.layoutManager = LinearLayoutManager(this)
        binding.rvPeople.adapter = directAdapter
        binding.rvMembers.layoutManager = LinearLayoutManager(this)
        binding.rvMembers.adapter = groupAdapter
        // Attached in every mode, but filter returns early unless the mode is direct.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = filter(s?.toString().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        when (mode) {
            MODE_GROUP -> {
                binding.tvTitle.text = "Новая группа"
                binding.directSection.visibility = View.GONE
                binding.groupSection.visibility = View.VISIBLE
                // Preset from EXTRA_TOPICS, which the companion intent() does not put, so callers
                // must add it themselves to start with the switch on.
                binding.swTopics.isChecked = intent.getBooleanExtra(EXTRA_TOPICS, false)
                binding.btnCreate.visibility = View.VISIBLE
                binding.btnCreate.text = "Создать группу"
                binding.btnCreate.setOnClickListener { createGroup() }
            }
            MODE_TOPIC -> {
                binding.tvTitle.text = "Новая тема"
                binding.directSection.visibility = View.GONE
                binding.topicSection.visibility = View.VISIBLE
                binding.btnCreate.visibility = View.VISIBLE
                binding.btnCreate.text = "Создать тему"
                binding.tvTopicHint.text = "Тема в группе «$chatTitle»"
                binding.btnCreate.setOnClickListener { createTopic() }
                setupTopicIcons()
                binding.etTopicTitle.requestFocus()
            }
            else -> {
                binding.tvTitle.text = "Новый диалог"
                binding.directSection.visibility = View.VISIBLE
                binding.groupSection.visibility = View.GONE
                binding.topicSection.visibility = View.GONE
                binding.btnCreate.visibility = View.GONE
            }
        }
        // Runs in every mode, including topic mode, where neither person list is shown.
        loadPeople()
    }

    private fun loadPeople() {
        lifecycleScope.launch {
            binding.progress.visibility = View.VISIBLE
            // On failure the error is toasted and an empty list is used, so both adapters are
            // cleared rather than left unchanged.
            people = runCatching { Api.users().users.orEmpty() }
                .getOrElse { toast(it.message); emptyList() }
            directAdapter.submit(people)
            groupAdapter.submit(people)
            binding.progress.visibility = View.GONE
        }
    }

    /** Строим ряд иконок-кнопок из TopicIcons; первая выбрана. */
    private fun setupTopicIcons() {
        // Clears the row first so repeated calls don't append a second set of icons.
        binding.iconRow.removeAllViews()
        val density = resources.displayMetrics.density
        // Each click listener captures its index i and compares it with child positions, so the
        // row must hold only these ImageViews in key order.
        TopicIcons.keys.forEachIndexed { i, key ->
            val v = ImageView(this).apply {
                setImageResource(TopicIcons.res(key))
                contentDescription = TopicIcons.label(key)
                // 9dp converted to pixels; at density 2.0 this gives 18px on each side.
                setPadding((9 * density).toInt(), (9 * density).toInt(),
                    (9 * density).toInt(), (9 * density).toInt())
                setBackgroundResource(R.drawable.bg_circle)
                setOnClickListener {
                    topicIcon = key
                    // перекрашиваем ряд: выбранный — accent
                    for (j in 0 until binding.iconRow.childCount) {
                        val c = binding.iconRow.getChildAt(j) as ImageView
                        paintTopicIcon(c, j == i)
                    }
                }
            }
            // 42dp square with an 8dp gap; at density 3.0 that is 126px with a 24px end margin.
            val lp = LinearLayout.LayoutParams((42 * density).toInt(), (42 * density).toInt())
            lp.marginEnd = (8 * density).toInt()
            binding.iconRow.addView(v, lp)
            // The first icon starts highlighted, matching the default chosen below.
            paintTopicIcon(v, i == 0)
        }
        // Only fills an empty choice, so createTopic sends the first key when the user taps no
        // icon.
        if (topicIcon.isEmpty()) topicIcon = TopicIcons.keys.first()
    }

    /**
     * Selected icons use onAccent on an accent circle; the rest use the text colour on surface2.
     */
    private fun paintTopicIcon(v: ImageView, selected: Boolean) {
        v.imageTintList = ColorStateList.valueOf(
            getColor(if (selected) R.color.onAccent else R.color.text))
        v.backgroundTintList = ColorStateList.valueOf(
            getColor(if (selected) R.color.accent else R.color.surface2))
    }

    private fun filter(query: String) {
        if (mode != MODE_DIRECT) return
        // Case-insensitive match on name, username or position, with null fields treated as empty;
        // query "iva" matches username "Ivanov".
        val f = if (query.isBlank()) people else people.filter {
            it.name.orEmpty().contains(query, true) ||
            it.username.orEmpty().contains(query, true) ||
            it.position.orEmpty().contains(query, true)
        }
        directAdapter.submit(f)
    }

    private fun createDirect(user: User) {
        // In direct mode btnCreate is hidden, so only the progress indicator visibly changes.
        setBusy(true)
        lifecycleScope.launch {
            runCatching { Api.createDirect(user.id) }
                .onSuccess { resp ->
                    val chat = resp.chat
                    // A successful response with no chat opens nothing and leaves this screen in
                    // place.
                    if (chat != null) {
                        startActivity(ChatActivity.intent(this@NewChatActivity, chat.id, null, chat.title))
                        finish()
                    }
                }
                .onFailure { toast(it.message) }
            // Runs after both success and failure, so the progress indicator is always hidden
            // again.
            setBusy(false)
        }
    }

    private fun createGroup() {
        val title = binding.etGroupTitle.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) { toast("Укажите название группы"); return }
        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                // Read inside runCatching, so an exception here also ends as a toast instead of
                // escaping the coroutine.
                val ids = groupAdapter.selectedIds()
                // Both switches are read when the request is built, not when the button was shown.
                Api.createGroup(title, ids, binding.swPrivate.isChecked, binding.swTopics.isChecked)
            }.onSuccess { resp ->
                val chat = resp.chat
                if (chat != null) {
                    // Topic-enabled groups open TopicsActivity, passing the chat id under its
                    // EXTRA_CHAT_ID and the title under its EXTRA_TITLE. Other groups open the chat
                    // directly.
                    if (binding.swTopics.isChecked) {
                        startActivity(Intent(this@NewChatActivity, TopicsActivity::class.java)
                            .putExtra(TopicsActivity.EXTRA_CHAT_ID, chat.id)
                            .putExtra(TopicsActivity.EXTRA_TITLE, chat.title))
                    } else {
                        startActivity(ChatActivity.intent(this@NewChatActivity, chat.id, null, chat.title))
                    }
                    finish()
                }
            }.onFailure { toast(it.message) }
            setBusy(false)
        }
    }

    private fun createTopic() {
        val title = binding.etTopicTitle.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) { toast("Укажите название темы"); return }
        setBusy(true)
        lifecycleScope.launch {
            // chatId comes from the launching intent; topicIcon is at least the first key, set in
            // setupTopicIcons.
            runCatching { Api.createTopic(chatId, title, topicIcon) }
                .onSuccess { resp ->
                    // новая тема — сразу открываем её Chat.
                    val t = resp.topic
                    // If the response has no topic, the topic id is passed as null and the typed
                    // title is shown.
                    startActivity(ChatActivity.intent(
                        this@NewChatActivity, chatId, t?.id, t?.title ?: title))
                    finish()
                }
                .onFailure { toast(it.message) }
            setBusy(false)
        }
    }

    private fun setBusy(busy: Boolean) {
        // Shared by all three create flows to show progress and block repeat presses on the create
        // button.
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnCreate.isEnabled = !busy
    }

    /**
     * Extra keys and mode values shared with callers.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_DIRECT = "direct"
        const val MODE_GROUP = "group"
        const val MODE_TOPIC = "topic"
        const val EXTRA_CHAT_ID = "chat_id"
        const val EXTRA_CHAT_TITLE = "chat_title"
        const val EXTRA_TOPICS = "topics_enabled"
        /**
         * Puts the mode, chat id and title but not EXTRA_TOPICS; a null chatTitle becomes "" in
         * onCreate.
         */
        fun intent(ctx: Context, mode: String, chatId: Int = 0, chatTitle: String? = null): Intent =
            Intent(ctx, NewChatActivity::class.java)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_CHAT_ID, chatId)
                .putExtra(EXTRA_CHAT_TITLE, chatTitle)
    }
}
