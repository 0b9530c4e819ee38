/*
 * Checks TopicsActivity for group chat 2. It shows cached topics first, then the server's list,
 * always under a general "Общий чат" row that opens the chat with topic 0. Rows come from
 * ScreenViews after layout and are addressed by position: index 0 is the general row and index n
 * the n-th topic. Renaming and icon changes go through the long-press sheet. A new topic is made
 * in NewChatActivity, started from the screen's button.
 */
package ru.tellenor.messenger

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.tellenor.messenger.ScreenViews.all
import ru.tellenor.messenger.ScreenViews.sheet
import ru.tellenor.messenger.ScreenViews.tap
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Topic
import ru.tellenor.messenger.ui.ChatActivity
import ru.tellenor.messenger.ui.NewChatActivity
import ru.tellenor.messenger.ui.TopicsActivity

/** The topics of a group. */
class TopicsTest : AppTest() {

    /**
     * The passed title "Группа" is later replaced by the chat's title from the server, as the
     * tests check.
     */
    private fun open() = Robolectric.buildActivity(TopicsActivity::class.java, Intent(app, TopicsActivity::class.java)
        .putExtra(TopicsActivity.EXTRA_CHAT_ID, 2).putExtra(TopicsActivity.EXTRA_TITLE, "Группа")).setup().get()

    private fun rows(a: TopicsActivity) = ScreenViews.rows(a.findViewById(R.id.rvTopics))

    private fun titles(a: TopicsActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    @Test fun topicsShowCacheThenServerAndOpenOne() {
        login()
        // The cache is filled before the screen opens, so its first rows can only come from here.
        Cache.saveTopics(2, listOf(Topic(1, title = "Из кэша")))
        // the server is held: the cached rows show under the general row
        val a = server.state.lock.run { lock(); try { open().also { assertEquals(listOf("Общий чат", "Из кэша"), titles(it)) } } finally { unlock() } }
        // The server's list replaces the cached rows entirely, so "Из кэша" is gone.
        waitFor("server topics") { titles(a) == listOf("Общий чат", "Общие вопросы", "Чертежи") }
        assertEquals("Проект «Север»", a.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The server list is written back to the cache, replacing the earlier cached topic.
        assertEquals(listOf(1, 2), Cache.loadTopics(2).map { it.id })
        // Row 2 is the second topic, whose id is 2.
        rows(a)[2].performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(2, chat.getIntExtra(ChatActivity.EXTRA_CHAT_ID, 0))
        assertEquals(2, chat.getIntExtra(ChatActivity.EXTRA_TOPIC_ID, 0))
        rows(a)[0].performClick()
        // The default of -1 proves the general row really passes topic 0 and does not just leave
        // the extra out.
        assertEquals(0, shadowOf(a).nextStartedActivity.getIntExtra(ChatActivity.EXTRA_TOPIC_ID, -1))
    }

    @Test fun topicIsRenamedAndGetsAnotherIcon() {
        login()
        val a = open()
        waitFor("server topics") { titles(a).size == 3 }
        // Row 1 is the first topic, the server's topic 1 checked below.
        rows(a)[1].performLongClick()
        tap("Изменить название")
        // The padded title checks that the dialog trims it before saving.
        all(sheet()).filterIsInstance<EditText>().single().setText("  Регламенты ")
        tap("Сохранить")
        waitFor("renamed row") { titles(a).getOrNull(1) == "Регламенты" }
        rows(a)[1].performLongClick()
        tap("Сменить иконку")
        tap("Якорь")
        // The "Якорь" label reaches the server as the icon key "anchor", and the title set before
        // stays.
        waitFor("new icon") { server.state.locked { server.state.topics[1]!!.icon } == "anchor" }
        assertEquals("Регламенты", server.state.locked { server.state.topics[1]!!.title })
    }

    @Test fun newTopicIsCreatedAndOpens() {
        login()
        val a = open()
        waitFor("server title") { a.findViewById<TextView>(R.id.tvTitle).text == "Проект «Север»" }
        a.findViewById<View>(R.id.fabNew).performClick()
        val form = Robolectric.buildActivity(NewChatActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("Тема в группе «Проект «Север»»", form.findViewById<TextView>(R.id.tvTopicHint).text.toString())
        // The fifth icon in the row is the one stored as "ship", as asserted below.
        form.findViewById<ViewGroup>(R.id.iconRow).getChildAt(4).performClick()
        form.findViewById<TextView>(R.id.etTopicTitle).text = "Сметы"
        form.findViewById<View>(R.id.btnCreate).performClick()
        waitFor("topic chat") { shadowOf(form).peekNextStartedActivity() != null }
        val topic = server.state.locked { server.state.topics.values.single { it.title == "Сметы" } }
        assertEquals(2, topic.chatId)
        assertEquals("ship", topic.icon)
        val chat = shadowOf(form).nextStartedActivity
        assertEquals(topic.id, chat.getIntExtra(ChatActivity.EXTRA_TOPIC_ID, 0))
        assertEquals(2, chat.getIntExtra(ChatActivity.EXTRA_CHAT_ID, 0))
    }
}

