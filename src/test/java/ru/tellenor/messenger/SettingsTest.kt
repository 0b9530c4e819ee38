/*
 * Exercises SettingsActivity against the stub server. Most steps act on a view, then wait for the
 * toast or text the screen shows once its request returns. The test then reads the server's user
 * record or Session to see the effect. Sheets that buttons open are filled and tapped through
 * ScreenViews by their labels. For refused input the latest toast is the only answer, checked at
 * once because no request is made.
 */
package ru.tellenor.messenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.tellenor.messenger.ScreenViews.all
import ru.tellenor.messenger.ScreenViews.jpeg
import ru.tellenor.messenger.ScreenViews.sheet
import ru.tellenor.messenger.ScreenViews.tap
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.ui.LoginActivity
import ru.tellenor.messenger.ui.SettingsActivity

/** The settings screen. */
class SettingsTest : AppTest() {

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Reads the server record under its lock; the !! fails the test if no user has that id.
     */
    private fun user(id: Int) = server.state.locked { server.state.users[id]!! }

    /** Fills the password sheet and submits it. */
    private fun changePassword(a: Activity, current: String, new: String, repeat: String) {
        a.findViewById<View>(R.id.btnChangePassword).performClick()
        // The sheet's EditTexts are filled in tree order, so current, new and repeat must keep
        // that order in its layout; zip ignores any further field.
        all(sheet()).filterIsInstance<EditText>().zip(listOf(current, new, repeat)).forEach { (f, v) -> f.setText(v) }
        // tap finds the submit button by this exact label.
        tap("Сменить")
    }

    @Test fun profileIsLoadedAndSavedWithAvatarPasswordAndTheme() {
        login()
        val a = open()
        waitFor("profile") { text(a, R.id.etName) == "Иван Иванов" }
        // The padded value checks trimming: both the server and the session must end up with the
        // text without the spaces.
        a.findViewById<TextView>(R.id.etPosition).text = " Главный инженер "
        a.findViewById<View>(R.id.btnSaveProfile).performClick()
        waitFor("saved") { toast() == "Профиль сохранён" }
        assertEquals("Главный инженер", user(1).position)
        assertEquals("Главный инженер", Session.user()!!.position)
        // the photo picked in the gallery comes back and is uploaded
        a.findViewById<View>(R.id.tvAvatar).performClick()
        // The gallery pick is answered by hand: receiveResult hands back a fresh JPEG's file URI
        // as the picker's result.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(app.cacheDir))))
        waitFor("avatar") { toast() == "Фото профиля обновлено" }
        assertTrue(user(1).avatar!!.isNotEmpty())
        // After this first upload the server's URL carries v=1, and the session must hold that
        // URL.
        assertEquals("/api/avatars/user/1?v=1", Session.user()!!.avatar)
        // exactly 12 characters is long enough
        changePassword(a, "ivanov-pass-2024", "Секрет-12345", "Секрет-12345")
        waitFor("password") { toast() == "Пароль изменён" }
        // The server keeps the password as sent, so a plain compare shows the change went through.
        assertEquals("Секрет-12345", user(1).password)
        // Unchecking the switch must both store "light" in Session and apply night mode off right
        // away.
        a.findViewById<CompoundButton>(R.id.swDark).isChecked = false
        assertEquals("light", Session.theme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test fun emptyNameAndBadPasswordsAreRefused() {
        login()
        val a = open()
        waitFor("profile") { text(a, R.id.etName) == "Иван Иванов" }
        // The toast differs from the server's own message for a blank name, so it shows that the
        // activity refused it before any request.
        a.findViewById<TextView>(R.id.etName).text = "   "
        a.findViewById<View>(R.id.btnSaveProfile).performClick()
        assertEquals("Укажите ФИО", toast())
        changePassword(a, "ivanov-pass-2024", "Секрет-12345", "Секрет-54321")
        assertEquals("Пароли не совпадают", toast())
        // "Секрет-1234" has 11 characters, one short of the 12 the check needs.
        changePassword(a, "ivanov-pass-2024", "Секрет-1234", "Секрет-1234")
        // refused at once, before any request
        assertEquals("Пароль должен быть не короче 12 символов", toast())
        // A GONE progress view shows that no request was started for the short password.
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress).visibility)
        // After idle() the record still has the original name and password, so none of the three
        // refusals reached the server.
        idle()
        assertEquals("Иван Иванов" to "ivanov-pass-2024", user(1).let { it.name to it.password })
    }

    @Test fun maxBridgeShowsStatusGivesCodeAndUnlinks() {
        // petrova is user 2, whose record starts with a linked MAX account.
        login("petrova")
        val a = open()
        waitFor("status") { text(a, R.id.tvMaxStatus) == "Подключён аккаунт MAX: max-20417" }
        a.findViewById<View>(R.id.btnMaxUnlink).performClick()
        // "Отвязать" is the confirm button of the sheet the unlink button opens.
        tap("Отвязать")
        waitFor("unlinked") { text(a, R.id.tvMaxStatus) == "Аккаунт MAX не привязан" }
        assertNull(user(2).maxUserId)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnMaxUnlink).visibility)
        a.findViewById<View>(R.id.btnMaxConnect).performClick()
        // The code comes from a request, so the test waits for the dialog that shows it.
        waitFor("code") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The server keeps the latest code per user, and the sheet must show it as a /link command
        // ending in a line break.
        val code = server.state.locked { server.state.linkCodes[2]!! }
        assertTrue(all(sheet()).any { it is TextView && it.text.contains("/link $code\n") })
    }

    @Test fun cacheRetentionPrunesAndClearIsCountedAndEmptied() {
        login()
        val day = 86_400_000L
        // ago() gives a local time, without zone, that many days back; messages 5 and 6 are thus 5
        // days and 1 day old.
        fun ago(days: Int) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - days * day))
        Cache.saveMessages(1, null, listOf(Message(5, created_at = ago(5)), Message(6, created_at = ago(1))))
        Cache.saveChat(Chat(1))
        val a = open()
        // Waiting for the size text makes sure the screen's first load is over before retention
        // changes.
        waitFor("size") { text(a, R.id.tvCacheSize).startsWith("Размер кэша: ") }
        // Opening the screen alone deletes nothing: both messages are still cached.
        assertEquals(listOf(5L, 6L), Cache.loadMessages(1, null).map { it.id })
        // Choosing 3 days prunes at once: the 5-day-old message goes and the 1-day-old one stays.
        a.findViewById<View>(R.id.btnRet3).performClick()
        assertEquals(3, Session.cacheRetentionDays)
        assertEquals(listOf(6L), Cache.loadMessages(1, null).map { it.id })
        a.findViewById<View>(R.id.btnClearCache).performClick()
        tap("Очистить")
        waitFor("cleared") { toast() == "Кэш очищен" }
        // Clearing removes the cached messages and the chat alike.
        assertEquals(emptyList<Message>() to null, Cache.loadMessages(1, null) to Cache.loadChat(1))
    }

    @Test fun versionDownloadLinkAndLogout() {
        login()
        val a = open()
        // The client version is joined with the version the server reports from /api/meta.
        waitFor("version") { text(a, R.id.tvVersion) == "Клиент 1.0.2  ·  сервер 1.0.0-stub" }
        a.findViewById<View>(R.id.btnDownload).performClick()
        val link = shadowOf(a).nextStartedActivity
        // The download button opens the server's /download page through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to server.url + "/download", link.action to link.dataString)
        a.findViewById<View>(R.id.btnLogout).performClick()
        waitFor("login screen") { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK drops the existing task, so going back cannot return to
        // settings after logout.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(Session.user())
        // Logout must also end user 1's session on the server, not only the local one.
        assertTrue(server.state.locked { server.state.sessions.values.none { it.userId == 1 } })
        assertTrue(a.isFinishing)
    }
}
