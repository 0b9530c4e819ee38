/*
 * Drives the chat info screen under Robolectric against the test server. Files are uploaded and
 * posted through Api first, then the screen is opened from the chat screen's started intent. Tabs
 * 0 to 3 (media, files, links, members) are switched by index, and waitFor polls until each async
 * load shows up. The tests check the intents each row starts: the viewer, a DownloadManager
 * request, the browser, dial and mail. They also check the invite dialog, the avatar pick, which
 * roles see the invite button, and the contact card opening a direct chat.
 */
package ru.tellenor.messenger

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.tellenor.messenger.ScreenViews.all
import ru.tellenor.messenger.ScreenViews.jpeg
import ru.tellenor.messenger.ScreenViews.sheet
import ru.tellenor.messenger.ScreenViews.tap
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.ui.ChatActivity
import ru.tellenor.messenger.ui.InfoActivity
import ru.tellenor.messenger.ui.ViewerActivity

/** The chat info screen and the contact card. */
class InfoTest : AppTest() {

    /** The info screen of [chatId] on its members tab, once the chat is loaded. */
    private fun members(chatId: Int, title: String) = Robolectric.buildActivity(InfoActivity::class.java,
        Intent(app, InfoActivity::class.java).putExtra(InfoActivity.EXTRA_CHAT_ID, chatId)).setup().get()
        .also { a -> waitFor("chat") { a.binding.tvTitle.text == title }; tab(a, 3) }

    /**
     * Returns the row views of whichever tab is currently shown, since every tab fills the same
     * RecyclerView.
     */
    private fun rows(a: InfoActivity) = ScreenViews.rows(a.binding.rvInfo)

    private fun titles(a: InfoActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    private fun tab(a: InfoActivity, i: Int) = a.binding.tabs.getTabAt(i)!!.select()

    /** Posts a message with an uploaded file as the logged-in user. */
    private fun post(chatId: Int, kind: String, file: File, mime: String, name: String) = runBlocking {
        // The !! makes a failed upload fail the test at once; the returned id is what ties the
        // file to the message.
        val att = Api.upload(chatId, file, kind, mime, null, null, null, null, name)!!
        // A fresh random UUID is passed on every call.
        Api.sendMessage(chatId, name, UUID.randomUUID().toString(), null, null, null, listOf(att.id))
    }

    @Test fun infoShowsHeaderAndTabsAndOpensMediaFilesAndLinks() {
        login()
        post(2, "photo", jpeg(app.cacheDir), "image/jpeg", "first.jpg")
        post(2, "photo", jpeg(app.cacheDir), "image/jpeg", "second.jpg")
        post(2, "file", File(app.cacheDir, "s.txt").apply { writeText("смета") }, "text/plain", "Смета.txt")
        // the chat screen's info button opens it
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, 2, null, "Проект")).setup().get()
        chat.findViewById<View>(R.id.btnInfo).performClick()
        // Builds the info screen from the intent the chat screen started, so its extras are what
        // load the chat.
        val a = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The two rows are the two photos just posted.
        waitFor("media") { rows(a).size == 2 }
        assertEquals("Проект «Север»", a.binding.tvTitle.text.toString())
        rows(a)[1].performClick()
        val viewer = shadowOf(a).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer gets every media URL in row order, newest upload first, and starts at the
        // tapped row's index.
        assertEquals(listOf("/api/files/3", "/api/files/2"), viewer.getStringArrayListExtra(ViewerActivity.EXTRA_URLS))
        assertEquals(1, viewer.getIntExtra(ViewerActivity.EXTRA_INDEX, -1))
        tab(a, 1)
        waitFor("files") { titles(a) == listOf("Смета.txt") }
        rows(a)[0].performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Tapping the file row queues a download of the text file uploaded last.
        assertEquals(server.url + "/api/files/4", shadowOf(dm.getRequest(dm.requestCount - 1L)).uri.toString())
        tab(a, 2)
        // No link was posted here, so this row comes from messages already on the server.
        waitFor("links") { titles(a) == listOf("https://example.org/docs/shifts") }
        rows(a)[0].performClick()
        val link = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/docs/shifts", link.action to link.dataString)
        tab(a, 3)
        // Members are listed with the owner first, and the owner's row carries the role label.
        assertEquals(listOf("Иван Иванов", "Мария Петрова", "Алексей Сидоров"), titles(a))
        assertEquals("владелец", rows(a)[0].findViewById<TextView>(R.id.tvExtra).text.toString())
    }

    @Test fun ownerInvitesMembersAndChangesTheAvatar() {
        login()
        val a = members(2, "Проект «Север»")
        assertEquals(View.VISIBLE, a.binding.btnInvite.visibility)
        a.binding.btnInvite.performClick()
        // The dialog appears only after the candidate list has loaded.
        waitFor("people to add") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // only people outside the group are offered
        assertEquals(listOf("Елена Кузнецова"), all(sheet()).filterIsInstance<CheckBox>().map { it.text.toString() })
        // Ticks the one candidate and confirms.
        tap("Елена Кузнецова"); tap("Готово")
        waitFor("new member listed") { titles(a).size == 4 }
        // The server records user 4 in chat 2 with the plain member role.
        assertEquals("member", server.state.locked { server.state.chats[2]!!.members[4] })
        // the avatar: the picked image comes back from the gallery
        a.binding.tvChatAvatar.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // Answers the gallery request with a local JPEG file URI, as a real picker would.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(app.cacheDir))))
        waitFor("avatar") { ShadowToast.getTextOfLatestToast() == "Аватар группы обновлён" }
        // Once the server has the photo, the header swaps the letter avatar for the image.
        waitFor("header photo from the server") { a.binding.ivChatAvatar.visibility == View.VISIBLE && a.binding.tvChatAvatar.visibility == View.GONE }
    }

    @Test fun inviteIsOfferedToOwnerOrAdminOnly() {
        login("sidorov")
        // sidorov gets no invite button in chat 2, while petrova gets one in chat 3, where her
        // role allows it.
        assertEquals(View.GONE, members(2, "Проект «Север»").binding.btnInvite.visibility)
        login("petrova")
        assertEquals(View.VISIBLE, members(3, "Отдел кадров").binding.btnInvite.visibility)
    }

    @Test fun contactCardCallsMailsAndWrites() {
        login()
        val a = members(2, "Проект «Север»")
        // Row 1 is Мария Петрова, as the order checked in the first test shows.
        rows(a)[1].performClick()
        waitFor("card") { sheet().findViewById<TextView>(R.id.tvName).text == "Мария Петрова" }
        val card = sheet()
        assertEquals("Телефон: +7 900 100-00-02", card.findViewById<TextView>(R.id.tvPhone).text.toString())
        card.findViewById<View>(R.id.btnCall).performClick()
        // Spaces are stripped for the dial URI but hyphens are kept.
        assertEquals("tel:+7900100-00-02", shadowOf(a).nextStartedActivity.dataString)
        card.findViewById<View>(R.id.btnEmail).performClick()
        assertEquals(Intent.ACTION_SENDTO to "mailto:petrova@example.org", shadowOf(a).nextStartedActivity.let { it.action to it.dataString })
        card.findViewById<View>(R.id.btnWrite).performClick()
        // Opening the direct chat is asynchronous, so the test waits for the started intent.
        waitFor("direct chat") { shadowOf(a).peekNextStartedActivity() != null }
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name to 1, chat.component!!.className to chat.getIntExtra(ChatActivity.EXTRA_CHAT_ID, 0))
    }
}
