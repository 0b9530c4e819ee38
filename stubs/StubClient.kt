/*
 * StubClient.kt — a small JDK HTTP client for tests to act as "another user" against the test
 * stand-in replacement of the messenger server (StubServer): it logs in like the app does
 * (session -> CSRF -> login), keeps the session cookie and sends the CSRF token on non-GET calls.
 *
 *   val petrova = StubClient(server.url).apply { login("petrova", "petrova-pass-2024") }
 *   petrova.send(chatId = 1, text = "Привет")
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

class StubClient(val url: String) {
    class HttpError(val status: Int, val body: String) : RuntimeException("HTTP $status: $body")

    private val http = HttpClient.newHttpClient()
    private val gson = Gson()
    private var cookie: String? = null
    var csrf = ""; private set
    var userId = 0; private set

    fun login(username: String, password: String): JsonObject {
        csrf = get("/api/auth/session")["csrf"].asString
        val r = call("POST", "/api/auth/login", mapOf("username" to username, "password" to password))
        csrf = r["csrf"].asString
        userId = r.getAsJsonObject("user")["id"].asInt
        return r
    }

    fun get(path: String) = call("GET", path)

    /** Sends a message as this user; returns the server's `message`. */
    fun send(chatId: Int, text: String, topicId: Int? = null, replyToId: Long? = null): JsonObject =
        call("POST", "/api/chats/$chatId/messages", mapOf("text" to text, "client_uuid" to UUID.randomUUID().toString(),
            "topic_id" to topicId, "reply_to_id" to replyToId)).getAsJsonObject("message")

    /** A JSON call; a non-2xx answer throws [HttpError]. */
    fun call(method: String, path: String, body: Any? = null): JsonObject {
        val b = HttpRequest.newBuilder(URI(url + path)).header("Accept", "application/json")
        cookie?.let { b.header("Cookie", it) }
        if (method == "GET" || method == "DELETE") b.method(method, HttpRequest.BodyPublishers.noBody())
        else b.header("Content-Type", "application/json").header("X-CSRF-Token", csrf)
            .method(method, HttpRequest.BodyPublishers.ofString(gson.toJson(body ?: emptyMap<String, Any>())))
        if (method == "DELETE") b.header("X-CSRF-Token", csrf)
        val resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        resp.headers().allValues("set-cookie").map { it.substringBefore(';') }.firstOrNull { it.startsWith("sid=") }?.let { cookie = it }
        if (resp.statusCode() !in 200..299) throw HttpError(resp.statusCode(), resp.body())
        return JsonParser.parseString(resp.body().ifEmpty { "{}" }).asJsonObject
    }
}
