package ru.tellenor.messenger

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.tellenor.messenger.ScreenViews.laidOut
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.LastMessage
import ru.tellenor.messenger.ui.ChatActivity
import ru.tellenor.messenger.ui.LoginActivity
import ru.tellenor.messenger.ui.MainActivity
import ru.tellenor.messenger.ui.NewChatActivity
import ru.tellenor.messenger.ui.TopicsActivity

/** The chat list, search, contacts and the drawer of MainActivity. */
class MainActivityTest : AppTest() {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.ids() = adapter.items.map { it.id }
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity
    private fun <T : View> MainActivity.v(id: Int) = findViewById<T>(id)

    /** The row view at [pos], laid out the way the screen would. */
    private fun RecyclerView.row(pos: Int): View = laidOut().findViewHolderForAdapterPosition(pos)!!.itemView

    @Test fun chatListSortsOpensPinsReloadsOnEventsAndLogsOutWhenTheSessionDies() {
        login()
        val ctl = start()
        val main = ctl.get()
        waitFor("chats") { main.ids().size == 3 }
        assertEquals(listOf(3, 1, 2), main.ids())   // newest first
        // SSE: a message from petrova in chat 1 reloads the list
        waitFor("stream") { server.state.locked { server.state.users[1]!!.streams > 0 } }
        other("petrova").send(1, "Отчёт готов")
        waitFor("reload") { main.adapter.items.first().last_message?.body == "Отчёт готов" }
        assertEquals(listOf(1, 3, 2), main.ids())
        // tap: a direct chat opens ChatActivity, a group with topics its topics
        val rv = main.v<RecyclerView>(R.id.rvChats)
        rv.row(0).performClick()
        assertEquals(ChatActivity::class.java.name, main.started().component!!.className)
        rv.row(2).performClick()
        main.started().let {
            assertEquals(TopicsActivity::class.java.name, it.component!!.className)
            assertEquals(2, it.getIntExtra(TopicsActivity.EXTRA_CHAT_ID, 0))
        }
        // long press -> sheet -> "Закрепить": the group moves to the top
        rv.row(2).performLongClick()
        ScreenViews.tap("Закрепить")
        waitFor("pinned") { main.ids().first() == 2 }
        assertEquals(listOf(2, 1, 3), main.ids())
        // the session dies on the server: coming back, the stream's 401 logs out
        server.state.locked { server.state.sessions.clear() }
        ctl.pause().stop().start().resume()
        waitFor("login screen") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(null, Session.user())
    }

    @Test fun searchFindsChatsPeopleAndMessagesAndOpensThem() {
        login()
        val main = start().get()
        waitFor("chats") { main.ids().size == 3 }
        main.v<View>(R.id.btnSearch).performClick()
        main.v<TextView>(R.id.etSearch).text = "Мария"
        val rv = main.v<RecyclerView>(R.id.rvSearch)
        waitFor("results") { rv.adapter!!.itemCount == 6 }   // headers + chat, person, message
        // a message hit opens its chat focused on the message
        rv.row(5).performClick()
        main.started().let {
            assertEquals(ChatActivity::class.java.name, it.component!!.className)
            assertEquals(1, it.getIntExtra(ChatActivity.EXTRA_CHAT_ID, 0))
            assertEquals(8L, it.getLongExtra(ChatActivity.EXTRA_FOCUS, 0))
        }
        // a person opens the contact card
        rv.row(3).performClick()
        val card = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("card") { card.findViewById<TextView>(R.id.tvPhone).text.contains("+7 900 100-00-02") }
    }

    @Test fun contactsFilterAndDrawerActions() {
        login()
        val main = start().get()
        // contacts via the bottom nav, filtered by position
        main.v<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_contacts
        val rv = main.v<RecyclerView>(R.id.rvContacts)
        waitFor("people") { rv.adapter!!.itemCount == 4 }
        main.v<TextView>(R.id.etContactSearch).text = "кадр"
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("Елена Кузнецова", rv.row(0).findViewById<TextView>(R.id.tvName).text.toString())
        // drawer: favourites opens the favourites chat
        main.v<View>(R.id.drawerFavorites).performClick()
        waitFor("favourites") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("Избранное", main.started().getStringExtra(ChatActivity.EXTRA_TITLE))
        main.v<View>(R.id.drawerNewTopics).performClick()
        main.started().let {
            assertEquals(NewChatActivity.MODE_GROUP, it.getStringExtra(NewChatActivity.EXTRA_MODE))
            assertTrue(it.getBooleanExtra(NewChatActivity.EXTRA_TOPICS, false))
        }
        // theme switch is stored and applied; the version line shows
        main.v<View>(R.id.drawerThemeRow).performClick()
        assertEquals("light", Session.theme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Версия ${BuildConfig.VERSION_NAME}", main.v<TextView>(R.id.tvDrawerVersion).text.toString())
    }

    @Test fun cachedChatsSortPinnedThenFavouritesThenNewestAndTabsFilterByKind() {
        fun chat(id: Int, kind: String, at: String?, pinned: Int? = null, fav: Boolean? = null, updated: String? = null) =
            Chat(id, kind, "Чат $id", my_pinned = pinned, is_favorites = fav, last_message = at?.let { LastMessage(created_at = it) }, updated_at = updated)
        Cache.saveChats(listOf(
            chat(1, "direct", null, updated = "2024-06-01T10:00:00"), // no message: last, though the cache loads it first
            chat(2, "direct", "2024-05-01T10:00:00", pinned = 0, fav = false),
            chat(3, "group", "2024-01-01T10:00:00", pinned = 1),      // pinned, old
            chat(4, "direct", null, fav = true),                       // favourites
            chat(5, "group", "2024-05-02T10:00:00"),                  // newest
            chat(6, "direct", "2024-02-01T10:00:00", pinned = 2),      // pinned, newer
        ))
        val main = start().get()   // not logged in: the server refuses, the cached list stays
        assertEquals(listOf(6, 3, 4, 5, 2, 1), main.ids())
        val tabs = main.v<TabLayout>(R.id.tabs)
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf(6, 4, 2, 1), main.ids())
        tabs.getTabAt(2)!!.select()
        assertEquals(listOf(3, 5), main.ids())
        tabs.getTabAt(0)!!.select()
        assertEquals(6, main.ids().size)
    }
}
