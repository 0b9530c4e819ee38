package ru.tellenor.messenger

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.net.ApiException
import ru.tellenor.messenger.net.SseClient
import ru.tellenor.messenger.net.SseEvent
import stubs.StubServer

/** The net layer the screens rest on: cookie jar, CSRF header, error bodies, the SSE stream. */
class NetTest : AppTest() {

    @Test fun cookieJarSendsCookiesOnlyWhereTheyBelong() {
        fun set(url: String, vararg headers: String) =
            url.toHttpUrl().let { u -> Api.cookieJar.saveFromResponse(u, headers.map { Cookie.parse(u, it)!! }) }
        set("https://chat.example/api/auth/login", "sid=1; Path=/", "pref=x; Domain=chat.example; Path=/api/")
        assertEquals("sid=1; pref=x", Api.cookieHeader("https://chat.example/api/chats"))
        // another host gets none, nor one whose name ends the same; a subdomain gets the domain cookie alone
        assertEquals("", Api.cookieHeader("https://other.example/api/x"))
        assertEquals("", Api.cookieHeader("https://otherchat.example/api/x"))
        assertEquals("pref=x", Api.cookieHeader("https://files.chat.example/api/x"))
        // path prefix
        assertEquals("sid=1", Api.cookieHeader("https://chat.example/download"))
        // same name+domain+path replaces; logout's Max-Age=0 expires it
        set("https://chat.example/", "sid=2; Path=/")
        assertEquals("pref=x; sid=2", Api.cookieHeader("https://chat.example/api/"))
        set("https://chat.example/", "sid=; Path=/; Max-Age=0")
        assertEquals("pref=x", Api.cookieHeader("https://chat.example/api/"))
        Api.cookieJar.clear()
        assertEquals("", Api.cookieHeader("https://chat.example/api/"))
    }

    @Test fun csrfTokenGoesOnNonGetRequestsOnlyAndAcceptIsJson() {
        val seen = mutableListOf<Request>()
        // the app's client (its CsrfInterceptor) with a last link that answers instead of the network
        val client = Api.client.newBuilder().addInterceptor { chain ->
            seen += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }.build()
        fun call(method: String) = client.newCall(Request.Builder().url(server.url + "/api/x").header("Accept", "*/*")
            .method(method, if (method == "POST" || method == "DELETE") "{}".toRequestBody() else null).build()).execute().close()
        Session.csrf = "tok"
        listOf("GET", "HEAD", "POST", "DELETE").forEach(::call)
        Session.csrf = ""
        call("POST")
        assertEquals(listOf(null, null, "tok", "tok", null), seen.map { it.header("X-CSRF-Token") })
        assertTrue(seen.all { it.headers("Accept") == listOf("application/json") })
    }

    @Test fun errorBodiesBecomeApiExceptions() {
        // the server's {error, code}: a POST without a session is refused by the CSRF check
        val e = assertThrows(ApiException::class.java) { runBlocking { Api.raw("POST", "/api/auth/login") } }
        assertEquals(listOf("Неверный CSRF-токен", 403, "csrf"), listOf(e.message, e.status, e.code))
        // a proxy's HTML error page
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> "<h1>Bad Gateway</h1>".toByteArray().let { ex.sendResponseHeaders(502, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        try {
            Session.serverUrl = "http://${proxy.address.hostString}:${proxy.address.port}"
            val html = assertThrows(ApiException::class.java) { runBlocking { Api.raw("GET", "/api/chats") } }
            assertEquals(listOf("Ошибка сервера 502", 502, null), listOf(html.message, html.status, html.code))
        } finally { proxy.stop(0) }
    }

    /** Lets reconnect timers fire and any request they start come back. */
    private fun runTimers() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Thread.sleep(500)
        idle()
    }

    @Test fun sseResumesFromLastEventIdOnTheMainLooperAndStopsForGood() {
        login()
        val petrova = other("petrova")
        fun sendToMe(text: String) = petrova.send(1, text).let { server.state.locked { server.state.events.last { 1 in it.audience }.id } }
        Session.lastEventId = sendToMe("уже получено")
        val missed = sendToMe("пока приложение спало")
        val got = mutableListOf<SseEvent>()
        var offMain = 0
        var opened = 0
        val sse = SseClient({ if (Looper.myLooper() != Looper.getMainLooper()) offMain++; got += it }, { opened++ })
        sse.start()
        // the event from before the connection comes only because Last-Event-ID asked for it
        waitFor("missed event") { got.isNotEmpty() }
        assertEquals(listOf(missed), got.map { it.id })
        assertEquals(missed, Session.lastEventId)
        assertEquals(0, offMain)
        sse.stop()
        sendToMe("после остановки")
        runTimers()
        assertEquals(1, opened)
        assertEquals(1, got.size)
    }

    @Test fun sseReopensAStreamTheServerEndsUntilTheSessionIsGone() {
        login()
        val kinds = mutableListOf<String?>()
        var opened = 0
        SseClient({ kinds += it.kind }, { opened++ }).start()
        waitFor("stream") { opened == 1 }
        // a restart on the same port ends the stream; the client opens it again
        val port = server.port
        server.stop()
        server = StubServer.start(port, server.state)
        waitFor("reopened") { runTimers(); opened == 2 }
        other("petrova").send(1, "после перезапуска")
        waitFor("next event") { kinds == listOf("message") }
        // the server ends the stream of a session it dropped; the reconnect's 401 is reported
        server.state.locked { server.state.sessions.clear(); server.state.changed.signalAll() }
        waitFor("unauthorized") { runTimers(); kinds.last() == "unauthorized" }
    }

    @Test fun sseReportsADeadSessionOnceAndDoesNotReconnect() {
        val kinds = mutableListOf<String?>()
        SseClient({ kinds += it.kind }).start()
        waitFor("unauthorized") { kinds.isNotEmpty() }
        runTimers()
        assertEquals(listOf("unauthorized"), kinds)
    }
}
