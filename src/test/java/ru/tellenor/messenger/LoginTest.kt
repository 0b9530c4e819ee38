/*
 * Checks the app's start and the login screen under Robolectric. On start the stores are open, an
 * image loader is set up and dark mode is on; a second onCreate prunes old messages and applies
 * the saved light theme. The form rejects a bad address or missing fields locally, and shows the
 * server's error for a wrong password. A successful login saves the session and opens the main
 * screen, and a saved session skips the form entirely.
 */
package ru.tellenor.messenger

import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import coil.Coil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Message
import ru.tellenor.messenger.data.Outbox
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.ui.LoginActivity
import ru.tellenor.messenger.ui.MainActivity

/** The app's start, the login form and the restored session. */
class LoginTest : AppTest() {

    @Test fun appStartInitialisesStoresPrunesCacheAndSetsTheme() {
        // the manifest's App ran: stores are open, the image loader uses the app's client, dark by default
        assertEquals(0, Outbox.count())
        assertEquals(emptyList<Any>(), Cache.loadChats())
        // Only checks that Coil returns a loader for the app context.
        assertTrue(Coil.imageLoader(app) !== null)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // a restart prunes messages older than the retention and applies the light theme
        Cache.saveMessage(1, null, Message(id = 5, created_at = "2020-01-01T10:00:00"))
        Session.theme = "light"
        // Calling onCreate again stands in for a restart, which re-runs pruning and theme setup.
        app.onCreate()
        assertEquals(emptyList<Message>(), Cache.loadMessages(1, null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * Fills all three fields and clicks login, returning the activity so callers can read its
     * error or the activity it started; the network part runs asynchronously.
     */
    private fun submit(server: String, login: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.etServer).text = server
        activity.findViewById<TextView>(R.id.etLogin).text = login
        activity.findViewById<TextView>(R.id.etPassword).text = password
        activity.findViewById<TextView>(R.id.btnLogin).performClick()
        return activity
    }

    private fun error(activity: LoginActivity) = activity.findViewById<TextView>(R.id.tvError).text.toString()

    @Test fun loginOpensMainAndSavesTheSession() {
        val activity = submit(server.url, "ivanov", "ivanov-pass-2024")
        waitFor("main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("ivanov", Session.user()!!.username)
        assertTrue(Session.csrf.isNotEmpty())
        // The meta line names the server the form used.
        assertTrue(activity.findViewById<TextView>(R.id.tvMeta).text.startsWith("Сервер: " + server.url))
    }

    @Test fun formRefusesBadInput() {
        // Rejected before any request is made, so no waiting is needed.
        assertEquals("Адрес сервера должен начинаться с http:// или https://", error(submit("127.0.0.1", "ivanov", "x")))
        assertEquals("Введите логин и пароль", error(submit(server.url, "ivanov", "")))
        // A wrong password passes the local checks; its error arrives later from the server, and
        // nothing is started.
        val wrong = submit(server.url, "ivanov", "wrong")
        waitFor("error") { error(wrong).isNotEmpty() }
        assertTrue(error(wrong).isNotBlank())
        assertEquals(null, shadowOf(wrong).peekNextStartedActivity())
    }

    @Test fun aServerPickedFromTheFilteredListIsSaved() {
        val form = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val field = form.get().findViewById<AutoCompleteTextView>(R.id.etServer)
        (field.adapter as ArrayAdapter<*>).filter.filter("Лок")
        waitFor("filtered list") { field.adapter.count == 1 }
        // the form is closed first, so the pick's server check does not go out to that address
        form.pause().stop().destroy()
        // Calls the listener directly with null views, because only the position is used to find
        // the pick.
        field.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("http://192.168.0.2:5001", Session.serverUrl)
    }

    @Test fun savedSessionIsRestoredWithoutTheForm() {
        // After login() stores a session, a fresh form sees it and forwards to the main screen,
        // finishing itself.
        login()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(activity.isFinishing)
    }
}
