/*
 * Drives NewChatActivity under Robolectric against the stub server in its direct and group modes,
 * plus the blank-title check of its topic mode. Each test logs in, builds the activity from
 * NewChatActivity.intent, acts on its views and waits for the background request. It then checks
 * the server's state under its lock and the intent the screen started. While waiting, the started
 * intent is only peeked, and nextStartedActivity takes it once the wait ends.
 */
package ru.tellenor.messenger

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.tellenor.messenger.ui.ChatActivity
import ru.tellenor.messenger.ui.NewChatActivity
import ru.tellenor.messenger.ui.TopicsActivity

/** A new dialog or group (the topic mode is in TopicsTest). */
class NewChatTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so any loading it starts is
     * already running when the test gets it.
     */
    private fun open(mode: String) = Robolectric.buildActivity(NewChatActivity::class.java, NewChatActivity.intent(app, mode)).setup().get()

    /** The people rows of list [id] by name, once loaded. */
    private fun people(a: Activity, id: Int): Map<String, View> =
        ScreenViews.rows(a.findViewById(id)).associateBy { it.findViewById<TextView>(R.id.tvName).text.toString() }

    @Test fun directChatOpensWithThePickedPerson() {
        login()
        val a = open(NewChatActivity.MODE_DIRECT)
        // Waiting for all four rows keeps the test from reading a half-loaded list before
        // filtering.
        waitFor("people") { people(a, R.id.rvPeople).size == 4 }
        // Neither word of the one name that remains contains "кадр", so the filter must also match
        // some field of the person other than the shown name.
        a.findViewById<TextView>(R.id.etSearch).text = "кадр"
        assertEquals(setOf("Елена Кузнецова"), people(a, R.id.rvPeople).keys)
        people(a, R.id.rvPeople).getValue("Елена Кузнецова").performClick()
        waitFor("chat") { shadowOf(a).peekNextStartedActivity() != null }
        // single() also fails the test if picking the person made a second direct chat between
        // users 1 and 4.
        val chat = server.state.locked { server.state.chats.values.single { it.kind == "direct" && it.members.keys == setOf(1, 4) } }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        // The extra defaults to 0, so a missing chat id fails the assert instead of matching by
        // chance.
        assertEquals(chat.id, next.getIntExtra(ChatActivity.EXTRA_CHAT_ID, 0))
    }

    @Test fun groupWithMembersPrivateAndTopicsOpensItsTopics() {
        login()
        val a = open(NewChatActivity.MODE_GROUP)
        // In group mode the people list is rvMembers, not rvPeople.
        waitFor("people") { people(a, R.id.rvMembers).size == 4 }
        // Each tap adds the person to the member set; the server check below expects these two
        // names to be users 2 and 3.
        people(a, R.id.rvMembers).getValue("Мария Петрова").performClick()
        people(a, R.id.rvMembers).getValue("Алексей Сидоров").performClick()
        a.findViewById<TextView>(R.id.etGroupTitle).text = "Снабжение"
        a.findViewById<CompoundButton>(R.id.swPrivate).isChecked = true
        a.findViewById<CompoundButton>(R.id.swTopics).isChecked = true
        a.findViewById<View>(R.id.btnCreate).performClick()
        waitFor("topics") { shadowOf(a).peekNextStartedActivity() != null }
        val group = server.state.locked { server.state.chats.values.single { it.title == "Снабжение" } }
        // The logged-in user 1 becomes owner, and the picked people become plain members.
        assertEquals(mapOf(1 to "owner", 2 to "member", 3 to "member"), group.members.toMap())
        assertEquals(true, group.isPrivate && group.topicsEnabled)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(TopicsActivity::class.java.name, next.component!!.className)
        assertEquals(group.id, next.getIntExtra(TopicsActivity.EXTRA_CHAT_ID, 0))
    }

    @Test fun blankTitlesAreRefusedAndAPlainGroupOpensItsChat() {
        login()
        val group = open(NewChatActivity.MODE_GROUP)
        group.findViewById<TextView>(R.id.etGroupTitle).text = "   "
        group.findViewById<View>(R.id.btnCreate).performClick()
        // The blank title is refused inside the activity, so the toast is there at once, with no
        // wait.
        assertEquals("Укажите название группы", ShadowToast.getTextOfLatestToast())
        // The topic form is opened for chat 2 with its title; its empty topic title is refused the
        // same way.
        val topic = Robolectric.buildActivity(NewChatActivity::class.java, NewChatActivity.intent(app, NewChatActivity.MODE_TOPIC, 2, "Проект")).setup().get()
        topic.findViewById<View>(R.id.btnCreate).performClick()
        assertEquals("Укажите название темы", ShadowToast.getTextOfLatestToast())
        // idle() lets queued work finish, so a request that slipped past either refusal would show
        // here as a started screen or changed counts.
        idle()
        assertNull(shadowOf(group).peekNextStartedActivity() ?: shadowOf(topic).peekNextStartedActivity())
        assertEquals(4 to 2, server.state.locked { server.state.chats.size to server.state.topics.size })
        // without topics the new group opens as a chat
        group.findViewById<TextView>(R.id.etGroupTitle).text = "Склад"
        // After the refusal the same screen still creates the group on a second press.
        group.findViewById<View>(R.id.btnCreate).performClick()
        waitFor("chat") { shadowOf(group).peekNextStartedActivity() != null }
        // Topics were left off, so the new group opens ChatActivity rather than TopicsActivity.
        assertEquals(ChatActivity::class.java.name, shadowOf(group).nextStartedActivity.component!!.className)
    }
}
