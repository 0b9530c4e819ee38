package ru.tellenor.messenger

import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.tellenor.messenger.ui.MainActivity

/**
 * The README's start of the app in its host: the launcher activity from the manifest, the server
 * replacement's URL and a seeded user typed into the form, then the chat list that MainActivity shows.
 * Run with `mvn -B test -Dtest=StartExample`.
 */
class StartExample : AppTest() {
    @Test fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        println("Server replacement: ${server.url}; launcher: ${login.javaClass.simpleName}")
        login.findViewById<TextView>(R.id.etServer).text = server.url
        login.findViewById<TextView>(R.id.etLogin).text = "petrova"
        login.findViewById<TextView>(R.id.etPassword).text = "petrova-pass-2024"
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        waitFor("main screen") { shadowOf(login).peekNextStartedActivity() != null }
        val next: Intent = shadowOf(login).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("chat list") { main.adapter.items.any { it.last_message != null } }
        println("Chats of ${ru.tellenor.messenger.core.Session.user()?.name}:")
        main.adapter.items.forEach { println("  ${it.title ?: it.peer?.name} — ${it.last_message?.body.orEmpty()}") }
    }
}
