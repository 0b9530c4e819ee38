package ru.tellenor.messenger

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.net.Api
import stubs.StubClient
import stubs.StubServer

/**
 * Base of the tests: the app is started by Robolectric from the manifest (App.onCreate), and each
 * test gets a fresh server replacement (stubs/) on a free localhost port. Seeded users log in with
 * "<username>-pass-2024".
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before fun startServer() {
        server = StubServer.start()
        Session.serverUrl = server.url
    }

    @After fun stopServer() = server.stop()

    fun login(username: String = "ivanov") = runBlocking { Api.login(server.url, username, "$username-pass-2024", true) }

    /** Another user, talking to the server on its own. */
    fun other(username: String) = StubClient(server.url).apply { login(username, "$username-pass-2024") }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: the app's coroutines do their network work on IO threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
