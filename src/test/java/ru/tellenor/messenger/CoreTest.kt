/*
 * Checks the shared stores and helpers that the screens use, calling the singletons directly with
 * no screen involved. It covers how Cache stores chats, messages and topics, how it sorts and
 * prunes them, what Session keeps when auth is cleared, and the time, duration, size and initials
 * formats. It also checks which errors toast() shows and how topic and reaction keys map to
 * drawables. The private helpers build messages and day-old timestamps and read back message ids,
 * so each assertion compares plain lists.
 */
package ru.tellenor.messenger

import android.content.SharedPreferences
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.tellenor.messenger.core.ReactionIcons
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.core.TopicIcons
import ru.tellenor.messenger.core.fmtSeconds
import ru.tellenor.messenger.core.fmtSize
import ru.tellenor.messenger.core.fmtTime
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.LastMessage
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.Topic
import ru.tellenor.messenger.data.User

/** The core and data rules the screens rest on: the cache, the session, display formats, toasts, icons. */
class CoreTest : AppTest() {

    /**
     * Returns ids in the order loadMessages gives them; the default limit of 120 is above any row
     * count used here, so every saved row comes back.
     */
    private fun ids(chatId: Int, topicId: Int?, limit: Int = 120) = Cache.loadMessages(chatId, topicId, limit).map { it.id }
    private fun msg(id: Long, at: String? = null) = Message(id = id, created_at = at)
    /**
     * Formats a local timestamp with no zone, daysAgo whole days back; the Long literal keeps
     * daysAgo * 86_400_000 from overflowing Int, so stamp(10) is exactly 864,000,000 ms before
     * now.
     */
    private fun stamp(daysAgo: Int) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    @Test fun chatsAreReplacedAndSortedByLastMessageThenUpdate() {
        // Chat 9 must be absent afterwards, which shows that saveChats replaces the list and does
        // not merge into it.
        Cache.saveChats(listOf(Chat(9)))
        Cache.saveChats(listOf(
            Chat(1, updated_at = "2024-01-02T00:00:00"),
            Chat(2),
            Chat(3, last_message = LastMessage(created_at = "2024-01-01T00:00:00"), updated_at = "2024-01-05T00:00:00"),
            Chat(4, last_message = LastMessage(created_at = "2024-01-03T00:00:00"), updated_at = "2024-01-01T00:00:00"),
        ))
        // The last message's time wins over updated_at, newest first: 4 (Jan 3), then 1 (no
        // message, updated Jan 2), then 3 (message Jan 1; its Jan 5 update is ignored), then 2
        // with no date at all.
        assertEquals(listOf(4, 1, 3, 2), Cache.loadChats().map { it.id })
    }

    @Test fun messagesAreKeptPerChatAndTopic() {
        // no topic is key 0; ids not positive (optimistic ones) are not cached
        Cache.saveMessages(1, null, listOf(msg(2), msg(1), msg(0), msg(-5)))
        Cache.saveMessages(1, 7, listOf(msg(3)))
        // A null topic and topic 0 read the same rows; ids 0 and -5 were dropped, and the rows
        // come back ascending even though 2 was saved before 1.
        assertEquals(listOf(1L, 2L), ids(1, 0))
        // A single save of a non-positive id is dropped just like a batch.
        Cache.saveMessage(1, null, msg(-1))
        // With replace = false the row is appended, so 1 and 2 stay.
        Cache.saveMessages(1, null, listOf(msg(4)), replace = false)
        assertEquals(listOf(1L, 2L, 4L), ids(1, null))
        // a replacing save drops only that chat+topic's rows
        Cache.saveMessages(1, null, (10L..15L).map { msg(it) })
        // Replacing the topic-less rows with 10..15 left topic 7's row untouched.
        assertEquals(listOf(3L), ids(1, 7))
        // the newest `limit` come back, oldest first
        assertEquals(listOf(13L, 14L, 15L), ids(1, null, 3))
        // Topics are saved only so that clear() can be seen to empty them as well.
        Cache.saveTopics(1, listOf(Topic(7)))
        Cache.clear()
        assertEquals(listOf(emptyList<Any>(), emptyList(), emptyList()), listOf(ids(1, null), Cache.loadTopics(1), Cache.loadChats()))
        // After clear() the database still reports a positive size, so it empties the rows rather
        // than deleting the file.
        assertTrue(Cache.databaseBytes() > 0)
    }

    @Test fun pruneDropsMessagesOlderThanTheRetentionAndUndated() {
        // Message 1 is ten days old, 2 is two days old, 3 has an empty date and 4 has none.
        Cache.saveMessages(1, null, listOf(msg(1, stamp(10)), msg(2, stamp(2)), msg(3, ""), msg(4, null)))
        Cache.prune(0)   // "keep all"
        // With 0, even the undated rows survive.
        assertEquals(listOf(1L, 2L, 3L, 4L), ids(1, null))
        Cache.prune(7)
        // A 7-day retention drops the 10-day-old row and both undated ones.
        assertEquals(listOf(2L), ids(1, null))
    }

    @Test fun logoutKeepsSettingsAndACorruptUserReadsAsNone() {
        Session.serverUrl = "http://chat.example"; Session.theme = "light"; Session.cacheRetentionDays = 30
        Session.csrf = "t"; Session.saveUser(User(1, name = "Иван")); Session.saveCookies("[{}]"); Session.lastEventId = 9
        // Only the auth fields set on the line above are expected to reset.
        Session.clearAuth()
        // The settings survive, while csrf becomes "", user null, cookies the empty JSON array and
        // lastEventId 0.
        assertEquals(listOf<Any?>("http://chat.example", "light", 30, "", null, "[]", 0L),
            listOf(Session.serverUrl, Session.theme, Session.cacheRetentionDays, Session.csrf, Session.user(), Session.cookies(), Session.lastEventId))
        // Reflection reaches Session's private prefs so that a malformed user record can be
        // written past saveUser.
        val prefs = Session::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(Session) as SharedPreferences
        prefs.edit().putString("user", "{\"id\": \"не число\"").commit()
        // A record that fails to parse reads as no user instead of throwing.
        assertNull(Session.user())
    }

    @Test fun displayFormats() {
        val now = Date()
        // The fraction and the trailing Z are appended to show that fmtTime accepts this longer
        // server form.
        val today = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(now) + ".123456Z"
        // A timestamp from today shows only HH:mm.
        assertEquals(SimpleDateFormat("HH:mm", Locale.US).format(now), fmtTime(today))
        // Another day shows dd.MM HH:mm with the seconds dropped.
        assertEquals("05.03 07:08", fmtTime("2020-03-05T07:08:09"))
        // Unparseable text and null both give an empty string.
        assertEquals(listOf("", ""), listOf(fmtTime("вчера"), fmtTime(null)))
        // The input is milliseconds: 125,000 ms is 125 s, which is 2 min 5 s, so "2:05"; null and
        // negative values give "0:00".
        assertEquals(listOf("2:05", "0:00", "0:00"), listOf(fmtSeconds(125_000), fmtSeconds(null), fmtSeconds(-3000)))
        // Kilobytes are shown whole (1536 bytes is 1.5 KB yet reads "1 КБ"), while megabytes keep
        // one decimal (1,572,864 / 1,048,576 = 1.5).
        assertEquals(listOf("1023 Б", "1 КБ", "1.5 МБ", "0 Б"), listOf(fmtSize(1023), fmtSize(1536), fmtSize(1_572_864), fmtSize(null)))
        // Takes the first letters of the first two words, upper-cased, and ignores extra spaces;
        // blank or null input gives "?".
        assertEquals(listOf("AM", "И", "?", "?"), listOf(initials(" anna  maria smith"), initials("иван"), initials("  "), initials(null)))
    }

    @Test fun cancellationsNeverReachTheUser() {
        val cancelled = CancellationException()
        assertTrue(RuntimeException(cancelled).isCancellation())
        // Only a CancellationException that is the direct cause counts; two wrappers deep it is
        // not recognised.
        assertFalse(RuntimeException(RuntimeException(cancelled)).isCancellation())   // one level deep only
        // Five of these six calls must show nothing: the cancellation itself, it wrapped, messages
        // reading as coroutine cancellations, and blank text.
        app.toast(cancelled)
        app.toast(RuntimeException(cancelled))
        app.toast(IllegalStateException("StandaloneCoroutine was cancelled"))
        app.toast("Job was cancelled")
        app.toast(" ")
        app.toast(IOException("Нет сети"))
        // Only the IOException's message reached the screen.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Нет сети", ShadowToast.getTextOfLatestToast())
    }

    @Test fun iconMapping() {
        // every offered topic key has its own icon and label; its emoji maps alike, exactly
        TopicIcons.keys.forEach { assertTrue(it, TopicIcons.res(it) != R.drawable.ic_topic && TopicIcons.label(it) != "Тема") }
        // Equal set and key counts mean no two offered keys share a drawable.
        assertEquals(TopicIcons.keys.size, TopicIcons.keys.map(TopicIcons::res).toSet().size)
        assertEquals(R.drawable.ic_anchor, TopicIcons.res("\u2693"))
        // The same emoji with U+FE0F appended is not a key, so it falls back to the generic icon,
        // as null does.
        assertEquals(listOf(R.drawable.ic_topic, R.drawable.ic_topic), listOf(TopicIcons.res("\u2693\uFE0F"), TopicIcons.res(null)))
        // Unknown keys get the generic label.
        assertEquals("Тема", TopicIcons.label("x"))
        // reactions match with or without U+FE0F; unknown and none fall back to the smile
        assertEquals(listOf(R.drawable.ic_heart, R.drawable.ic_heart, R.drawable.ic_smile, R.drawable.ic_smile),
            listOf("\u2764", "\u2764\uFE0F", "🤖", null).map(ReactionIcons::iconFor))
    }
}
