package ru.tellenor.messenger

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.Outbox
import ru.tellenor.messenger.data.OutboxEntry
import ru.tellenor.messenger.data.PendingFile
import ru.tellenor.messenger.data.User
import ru.tellenor.messenger.ui.ChatActivity
import ru.tellenor.messenger.ui.MessageAdapter
import ru.tellenor.messenger.work.OutboxWorker

/** Reading a chat, sending, the offline outbox, message actions (tap = message menu, long press = selection). */
class ChatActivityTest : AppTest() {

    private fun intent(chatId: Int, focus: Long? = null) = ChatActivity.intent(app, chatId, null, null, focus)
    private fun open(chatId: Int = 1) = Robolectric.buildActivity(ChatActivity::class.java, intent(chatId)).setup().get()
        .also { a -> waitFor("server messages") { ids(a) == serverIds(chatId) } }

    private fun adapter(a: ChatActivity) = a.findViewById<RecyclerView>(R.id.rvMessages).adapter as MessageAdapter
    private fun ids(a: ChatActivity) = adapter(a).let { ad -> (0 until ad.itemCount).map(ad::getItemId) }
    private fun serverIds(chatId: Int, topicId: Int? = null) =
        server.state.locked { server.state.chatMessages(chatId, topicId).map { it.id } }
    private fun msg(id: Long) = server.state.locked { server.state.messages[id]!! }

    /** The row of message [id], bound by the app's adapter as the list would bind it. */
    private fun row(a: ChatActivity, id: Long): MessageAdapter.VH {
        val ad = adapter(a)
        val h = ad.onCreateViewHolder(a.findViewById(R.id.rvMessages), 0)
        ad.onBindViewHolder(h, ids(a).indexOf(id))
        return h
    }
    private fun tap(a: ChatActivity, id: Long) = row(a, id).binding.bubble.performClick()
    private fun press(a: ChatActivity, id: Long) = row(a, id).binding.bubble.performLongClick()

    /** Taps the row/button labelled [label] (text or content description) once the latest sheet shows it. */
    private fun pick(label: String) {
        var v: View? = null
        waitFor("sheet item $label") {
            v = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { ScreenViews.all(ScreenViews.sheet()) }
                ?.firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
            v != null
        }
        while (!v!!.hasOnClickListeners()) v = v!!.parent as View
        v!!.performClick()
    }

    private fun text(a: ChatActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun send(a: ChatActivity, text: String) {
        a.findViewById<EditText>(R.id.etMessage).setText(text)
        a.findViewById<View>(R.id.btnSend).performClick()
    }

    @Test fun readChatShowsCacheThenServerAndLiveEvents() {
        login()
        Cache.saveMessages(1, null, listOf(Message(id = 500, body = "из кэша")))
        val c = server.state.locked { // the server answers only after the cache is seen
            Robolectric.buildActivity(ChatActivity::class.java, intent(1)).create().also { assertEquals(listOf(500L), ids(it.get())) }
        }
        val a = c.start().resume().visible().get()
        waitFor("server messages") { ids(a) == listOf(8L, 9L, 10L) }
        // the unread message of petrova is reported read
        waitFor("read mark") { server.state.locked { 1 in msg(10).readBy } }
        waitFor("live stream") { server.state.locked { server.state.users[1]!!.streams } > 0 }
        val petrova = other("petrova")
        petrova.call("POST", "/api/chats/1/typing", mapOf("action" to "typing"))
        waitFor("typing line") { text(a, R.id.tvSubtitle) == "Мария Петрова печатает…" }
        val id = petrova.send(1, "Новое сообщение")["id"].asLong
        waitFor("live message") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); id in ids(a) }
    }

    @Test fun typingAndReadOfOtherChatsLeaveTheOpenChatAlone() {
        login()
        val a = open()
        send(a, "Проверка")
        waitFor("sent") { serverIds(1).size == 4 && ids(a) == serverIds(1) }
        val mine = serverIds(1).last()
        fun tick() = row(a, mine).binding.ivStatus.imageTintList!!.defaultColor
        val unread = tick()
        waitFor("live stream") { server.state.locked { server.state.users[1]!!.streams } > 0 }
        val petrova = other("petrova")
        other("sidorov").call("POST", "/api/chats/2/typing", mapOf("action" to "typing"))
        val hr = other("kuznetsova").send(3, "Новый приказ")["id"].asLong
        petrova.call("POST", "/api/chats/3/read", mapOf("upto_id" to hr))
        // this chat's typing still shows, and once it ends no other chat's typing is left
        petrova.call("POST", "/api/chats/1/typing", mapOf("action" to "typing"))
        waitFor("typing line") { text(a, R.id.tvSubtitle) == "Мария Петрова печатает…" }
        petrova.call("POST", "/api/chats/1/typing", mapOf("action" to ""))
        waitFor("typing over") { !text(a, R.id.tvSubtitle).startsWith("Мария") }
        assertTrue(text(a, R.id.tvSubtitle), !text(a, R.id.tvSubtitle).contains("печатает"))
        assertEquals(unread, tick())
        petrova.call("POST", "/api/chats/1/read", mapOf("upto_id" to mine))
        waitFor("read tick") { tick() == a.getColor(R.color.accent) }
    }

    @Test fun longHistoryPagesOlderOnScrollAndFocusJumpsToOldMessage() {
        login()
        val petrova = other("petrova")
        repeat(60) { petrova.send(1, "Сообщение $it") }
        val all = serverIds(1)
        // a focus older than the first page pages back until it is found and highlights it
        val focused = Robolectric.buildActivity(ChatActivity::class.java, intent(1, focus = 8)).setup().get()
        waitFor("focused message") { adapter(focused).highlightId == 8L }
        assertEquals(all, ids(focused))
        // without focus the first page is the newest 50; scrolling near the top loads the rest
        val a = Robolectric.buildActivity(ChatActivity::class.java, intent(1)).setup().get()
        waitFor("first page") { ids(a).size >= 50 }
        val rv = a.findViewById<RecyclerView>(R.id.rvMessages)
        rv.scrollToPosition(0)
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 320, 400)
        waitFor("older page") { ids(a) == all }
    }

    @Test fun sendReplacesTheBubbleWithTheServersMessageAndReplies() {
        login()
        val a = open()
        server.state.locked { // the server answers only after the bubble is seen
            send(a, "Привет")
            assertTrue(ids(a).last() < 0)
        }
        waitFor("server's message") { ids(a) == serverIds(1) && serverIds(1).size == 4 }
        assertEquals("Привет", msg(ids(a).last()).body)
        // reply from the message menu
        tap(a, 9)
        pick("Ответить")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.replyBar).visibility)
        send(a, "Ответ")
        waitFor("reply on server") { serverIds(1).size == 5 }
        assertEquals(9L, msg(serverIds(1).last()).replyToId)
        assertEquals(View.GONE, a.findViewById<View>(R.id.replyBar).visibility)
    }

    @Test fun messageActionsReachTheServer() {
        login()
        val a = open()
        // edit own message
        tap(a, 8); pick("Изменить")
        ScreenViews.all(ScreenViews.sheet()).filterIsInstance<EditText>().single().setText("Исправлено")
        pick("Сохранить")
        waitFor("edited") { row(a, 8).binding.tvBody.text == "Исправлено" && row(a, 8).binding.tvEdited.isVisible }
        // react
        tap(a, 9); pick("Реакция"); pick("👍")
        waitFor("reaction") { row(a, 9).binding.llReactions.isVisible }
        assertEquals(setOf(1), server.state.locked { msg(9).reactions["👍"] })
        // pin, then unpin (each action reloads the list; the bar follows the reload)
        tap(a, 9); pick("Закрепить")
        waitFor("pinned bar") { a.findViewById<View>(R.id.pinnedBar).visibility == View.VISIBLE }
        assertEquals("Мария Петрова: " + msg(9).body, text(a, R.id.tvPinned))
        assertEquals(listOf(9L), server.state.locked { server.state.chats[1]!!.pins.toList() })
        tap(a, 9); pick("Открепить")
        waitFor("unpinned") { a.findViewById<View>(R.id.pinnedBar).visibility == View.GONE }
        assertEquals(emptyList<Long>(), server.state.locked { server.state.chats[1]!!.pins.toList() })
        // forward one message to another chat
        tap(a, 10); pick("Переслать"); pick("Проект «Север»")
        waitFor("forwarded") { server.state.locked { server.state.chatMessages(2).last().body == msg(10).body } }
        // select two and forward them to a topic
        press(a, 8); tap(a, 9)
        assertEquals("Выбрано: 2", text(a, R.id.tvSelCount))
        a.findViewById<View>(R.id.btnSelForward).performClick()
        pick("Проект «Север»"); pick("Чертежи")
        waitFor("forwarded to topic") { server.state.locked { server.state.chatMessages(2, 2).takeLast(2).map { it.body } == listOf("Исправлено", msg(9).body) } }
        waitFor("selection closed") { a.findViewById<View>(R.id.selectionBar).visibility == View.GONE }
        // pin two from the selection bar
        press(a, 8); tap(a, 9)
        a.findViewById<View>(R.id.btnSelPin).performClick()
        waitFor("both pinned") { server.state.locked { server.state.chats[1]!!.pins.toSet() } == setOf(8L, 9L) && a.findViewById<View>(R.id.selectionBar).visibility == View.GONE }
        // the reload that follows is over (it caches what it got) before the next action asks for one
        waitFor("reloaded") { Cache.loadMessages(1, null).filter { it.pinned == true }.map { it.id } == listOf(8L, 9L) }
        // delete one own message
        tap(a, 8); pick("Удалить"); pick("Удалить")
        waitFor("deleted") { server.state.locked { msg(8).deletedAt != null } && row(a, 8).binding.tvBody.text == "Сообщение удалено" }
        // delete two via the selection bar (a direct chat lets either side delete)
        press(a, 9); tap(a, 10)
        a.findViewById<View>(R.id.btnSelMore).performClick()
        pick("Удалить"); pick("Удалить")
        waitFor("both deleted") { server.state.locked { msg(9).deletedAt != null && msg(10).deletedAt != null } }
    }

    @Test fun offlineMessagesAreQueuedAndSentOnceWhenTheServerAnswers() {
        login()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val a = open()
        server.stop()
        send(a, "Без связи")
        waitFor("queued") { Outbox.count() == 1 }
        assertEquals("Нет связи — сообщение в очереди", ShadowToast.getTextOfLatestToast())
        // a queued message with a file, as the chat stores one: the worker uploads the file again
        val file = File(app.cacheDir, "отчёт.txt").apply { writeText("отчёт") }
        Outbox.enqueue(OutboxEntry(chat_id = 1, client_uuid = "file-1", files = listOf(PendingFile(file.path, "отчёт.txt", "text/plain", "file"))))
        server = StubServer.start(server.port, server.state)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("outbox").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor("outbox sent") { Outbox.count() == 0 }
        val sent = serverIds(1).drop(3).map(::msg)
        assertEquals(listOf("Без связи", ""), sent.map { it.body })
        assertEquals("отчёт.txt", server.state.locked { server.state.attachments[sent[1].attachments.single()]!!.name })
        // an entry the server refuses (a chat ivanov is not in) keeps its place with attempts raised
        Outbox.enqueue(OutboxEntry(chat_id = 4, text = "чужой чат", client_uuid = "x-1"))
        Outbox.enqueue(OutboxEntry(chat_id = 1, text = "после", client_uuid = "x-2"))
        assertEquals(ListenableWorker.Result.retry(), runBlocking { TestListenableWorkerBuilder<OutboxWorker>(app).build().doWork() })
        assertEquals(listOf("x-1" to 1, "x-2" to 0), Outbox.pending().map { it.client_uuid to it.attempts })
    }

    @Test fun adapterGroupsRowsAndDrawsStickersAndBarePhotosWithoutFrame() {
        val ad = MessageAdapter({}, {}, {}, {}, { _, _ -> }, {}, {}, { _, _ -> }).apply { meId = 1; showAuthors = true }
        val petrova = User(2, "Мария Петрова")
        fun m(id: Long, at: String, body: String? = "текст", att: Attachment? = null) =
            Message(id, body = body, sender = petrova, created_at = at, attachments = listOfNotNull(att))
        ad.submit(listOf(
            m(1, "2024-05-01T10:00:00"), m(2, "2024-05-01T10:03:00.500Z"), // 3 minutes apart: one group
            m(3, "2024-05-01T10:06:01"),                                     // later: a new group
            m(4, "2024-05-01T10:06:02", null, Attachment(1, "photo", "sticker_cat.webp")),
            m(5, "2024-05-01T10:06:03", null, Attachment(2, "photo", "plan.jpg")),
        ))
        val rows = (0 until 5).map { i -> ad.onCreateViewHolder(FrameLayout(app), 0).also { ad.onBindViewHolder(it, i) }.binding }
        // the author's name opens a group, the avatar closes it
        assertEquals(listOf(true, false, true), rows.take(3).map { it.tvAuthor.isVisible })
        assertEquals(listOf(false, true), rows.take(2).map { it.avatarBox.isVisible })
        // a sticker has no bubble colour; a bare photo hides the meta row (its time sits on the photo)
        assertEquals(0, (rows[3].bubble.background as ColorDrawable).color)
        assertTrue(rows[4].bubble.background is GradientDrawable)
        assertEquals(listOf(true, false), listOf(rows[3].metaRow.isVisible, rows[4].metaRow.isVisible))
        // two photos make a grid, and a file beside them still gets its chip
        val album = Message(6, sender = petrova, attachments = listOf(Attachment(3, "photo", "a.jpg"), Attachment(4, "photo", "b.jpg"), Attachment(5, "file", "plan.pdf")))
        ad.submit(listOf(album))
        val albumRow = ad.onCreateViewHolder(FrameLayout(app), 0).also { ad.onBindViewHolder(it, 0) }.binding
        assertTrue(ScreenViews.all(albumRow.llAttachments).any { (it as? TextView)?.text == "plan.pdf" })
        // a new message that joins the last group takes the avatar from the row above it
        val rv = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); itemAnimator = null; adapter = ad }
        fun avatars() = ScreenViews.rows(rv).map { it.findViewById<View>(R.id.avatarBox).isVisible }
        ad.submit(listOf(m(1, "2024-05-01T10:00:00")))
        assertEquals(listOf(true), avatars())
        ad.submit(listOf(m(1, "2024-05-01T10:00:00"), m(7, "2024-05-01T10:01:00")))
        assertEquals(listOf(false, true), avatars())
    }
}
