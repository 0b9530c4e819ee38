/*
 * StubServer.kt — a test stand-in replacement of the messenger server, written from the app's own
 * callers (net/Api.kt, net/UploadAttachment.kt, net/UploadAvatar.kt, net/DownloadFile.kt,
 * net/SseClient.kt, net/CsrfInterceptor.kt, media/Documents.kt, Coil loads). It answers only the endpoints the app calls and does the work on
 * its in-memory [StubState] (seeded from stubs/seed.json): session cookie + CSRF auth, chats, topics,
 * messages, reactions, pins, receipts, uploads, search, galleries, the MAX bridge and the SSE stream.
 *
 * In tests:   val server = StubServer.start(port = 0)          // server.url = "http://127.0.0.1:PORT"
 *             server.stop(); val again = StubServer.start(server.port, server.state)   // same state
 * Standalone: stubs.StubServer [port=8080] [seed=stubs/seed.json]
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val MAX_CHARS = 4000
private const val MAX_ATTACHMENTS = 10
private const val MAX_UPLOAD = 50L * 1024 * 1024

/** One form-data part of a multipart body. */
class Part(val name: String, val filename: String?, val type: String?, val data: ByteArray) {
    val text get() = String(data, Charsets.UTF_8)
}

/** A response written as raw bytes instead of JSON. */
private class Raw(val type: String, val bytes: ByteArray, val status: Int = 200)
private object Streamed

private class Route(val method: String, val regex: Regex, val open: Boolean, val locked: Boolean, val fn: Ctx.(List<String>) -> Any)

private class Ctx(val ex: HttpExchange, val query: Map<String, String>, var session: SessionRec?, val raw: ByteArray) {
    val me: Int get() = session?.userId ?: fail(401, "unauthorized", "Требуется вход")
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject() else JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject
    }
    val form: Map<String, Part> by lazy { parseMultipart(ex.requestHeaders.getFirst("Content-Type"), raw) }
    fun str(k: String) = body.get(k)?.takeUnless { it.isJsonNull }?.asString
    fun int(k: String) = body.get(k)?.takeUnless { it.isJsonNull }?.asInt
    fun long(k: String) = body.get(k)?.takeUnless { it.isJsonNull }?.asLong
    fun bool(k: String) = body.get(k)?.takeUnless { it.isJsonNull }?.asBoolean
    fun ints(k: String) = body.getAsJsonArray(k)?.map { it.asInt } ?: emptyList()
    fun setCookie(v: String) = ex.responseHeaders.add("Set-Cookie", v)
}

class StubServer private constructor(val state: StubState, private val http: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"
    @Volatile private var stopped = false
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val routes = ArrayList<Route>()

    /** Closes the listening socket and open streams; [state] stays for a later [start] on the same port. */
    fun stop() {
        stopped = true
        state.locked { state.changed.signalAll() }
        http.stop(0)
        pool.shutdownNow()
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun ok() = mapOf("ok" to true)

    private fun route(method: String, path: String, open: Boolean = false, locked: Boolean = true, fn: Ctx.(List<String>) -> Any) {
        routes += Route(method, Regex(path), open, locked, fn)
    }

    // ── dispatch ───────────────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestBody.readAllBytes()
            val path = ex.requestURI.rawPath
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val candidates = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
            val (r, match) = candidates.firstOrNull { it.first.method == ex.requestMethod }
                ?: if (candidates.isEmpty()) fail(404, "not_found", "Не найдено") else fail(405, "method_not_allowed", "Метод не поддерживается")
            val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
            val ctx = Ctx(ex, query, state.locked { state.sessions[sid ?: ""] }, raw)
            if (!r.open && ctx.session?.userId == null) fail(401, "unauthorized", "Требуется вход")
            if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") {
                val csrf = ex.requestHeaders.getFirst("X-CSRF-Token")
                if (ctx.session == null || csrf.isNullOrEmpty() || csrf != ctx.session!!.csrf)
                    fail(403, "csrf", "Неверный CSRF-токен")
            }
            ctx.session?.userId?.let { uid -> state.locked { state.users[uid]?.lastSeen = LocalDateTime.now() } }
            val groups = match.groupValues.drop(1)
            val result = if (r.locked) state.locked { r.fn(ctx, groups) } else r.fn(ctx, groups)
            when (result) {
                Streamed -> {}
                is Raw -> send(ex, result.status, result.type, result.bytes)
                else -> send(ex, 200, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
            }
        } catch (e: ApiError) {
            sendError(ex, e.status, e.code, e.message ?: "")
        } catch (e: Exception) {
            val bad = e is IllegalStateException || e is NumberFormatException || e is UnsupportedOperationException ||
                e is ClassCastException || e is com.google.gson.JsonParseException
            if (bad) sendError(ex, 400, "bad_request", "Неверный запрос") else sendError(ex, 500, "internal", e.toString())
        } finally {
            ex.close()
        }
    }

    private fun sendError(ex: HttpExchange, status: Int, code: String, message: String) = runCatching {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(mapOf("error" to message, "code" to code)).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    // ── routes ─────────────────────────────────────────────────────────────────
    init {
        route("GET", "/api/meta", open = true) {
            mapOf("version" to "1.0.0-stub",
                "limits" to mapOf("max_message_chars" to MAX_CHARS, "max_attachments" to MAX_ATTACHMENTS, "max_upload_bytes" to MAX_UPLOAD),
                "features" to mapOf("sse" to true, "poll" to false, "topics" to true, "max" to true))
        }
        route("GET", "/download", open = true) {
            Raw("text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\"><title>Скачать клиент</title></head>" +
                "<body><h1>СИР Мессенджер</h1><p>Клиент для Android выдаётся администратором.</p></body></html>").toByteArray())
        }

        // ── auth ──
        route("GET", "/api/auth/session", open = true) {
            // Without a session an anonymous one is made, so the login POST has a CSRF token to send.
            val s = session ?: SessionRec(token(), null, token()).also {
                state.sessions[it.token] = it
                setCookie("sid=${it.token}; Path=/; HttpOnly")
            }
            val u = s.userId?.let { state.users[it] }
            mapOf("authenticated" to (u != null), "user" to u?.let(state::userJson), "csrf" to s.csrf)
        }
        route("POST", "/api/auth/login", open = true) {
            val username = str("username").orEmpty()
            val password = str("password").orEmpty()
            if (username.isEmpty() || password.isEmpty()) fail(400, "missing_credentials", "Введите логин и пароль")
            val u = state.users.values.firstOrNull { it.username.equals(username, ignoreCase = true) && it.password == password }
                ?: fail(401, "invalid_credentials", "Неверный логин или пароль")
            session?.let { state.sessions.remove(it.token) }
            u.lastSeen = LocalDateTime.now()
            val s = SessionRec(token(), u.id, token())
            state.sessions[s.token] = s
            setCookie("sid=${s.token}; Path=/; HttpOnly" + if (bool("remember") == true) "; Max-Age=2592000" else "")
            mapOf("user" to state.userJson(u), "csrf" to s.csrf)
        }
        route("POST", "/api/auth/logout") {
            state.sessions.remove(session!!.token)
            state.changed.signalAll()   // its open streams end
            setCookie("sid=; Path=/; Max-Age=0")
            ok()
        }

        // ── profile ──
        route("GET", "/api/me") { mapOf("user" to state.userJson(state.user(me))) }
        route("PATCH", "/api/me") {
            val u = state.user(me)
            str("full_name")?.let { if (it.isBlank()) fail(400, "name_required", "Введите имя"); u.name = it.trim() }
            str("position")?.let { u.position = it }
            str("phone")?.let { u.phone = it }
            str("email")?.let { u.email = it }
            mapOf("user" to state.userJson(u))
        }
        route("POST", "/api/me/password") {
            val u = state.user(me)
            if (str("current_password") != u.password) fail(400, "wrong_password", "Текущий пароль указан неверно")
            val next = str("new_password").orEmpty()
            if (next.length < 12) fail(400, "weak_password", "Пароль должен быть не короче 12 символов")
            u.password = next
            ok()
        }
        route("POST", "/api/me/avatar") {
            val u = state.user(me)
            u.avatar = form["avatar"]?.data?.takeIf { it.isNotEmpty() } ?: fail(400, "file_required", "Нет файла")
            u.avatarVer++
            val url = state.userJson(u)["avatar"]
            mapOf("avatar" to url, "avatar_url" to url)
        }
        route("GET", "/api/avatars/user/(\\d+)") { g ->
            Raw("image/jpeg", state.user(g[0].toInt()).avatar ?: fail(404, "no_avatar", "Нет аватара"))
        }
        route("GET", "/api/avatars/chat/(\\d+)") { g ->
            Raw("image/jpeg", state.chatOf(g[0].toInt(), me).avatar ?: fail(404, "no_avatar", "Нет аватара"))
        }

        // ── users and search ──
        route("GET", "/api/users") { mapOf("users" to state.users.values.sortedBy { it.name }.map(state::userJson)) }
        route("GET", "/api/users/(\\d+)") { g -> mapOf("user" to state.userJson(state.user(g[0].toInt()))) }
        route("GET", "/api/search") {
            val q = query["q"].orEmpty().trim()
            if (q.isEmpty()) fail(400, "query_required", "Пустой запрос")
            val chatId = query["chat_id"]?.toInt()?.also { state.chatOf(it, me) }
            val mine = state.chats.values.filter { me in it.members && (chatId == null || it.id == chatId) }.associateBy { it.id }
            val hits = state.messages.values.filter { it.chatId in mine && it.deletedAt == null && it.body.contains(q, true) }
                .sortedByDescending { it.id }.take(50).map { m ->
                    val i = m.body.indexOf(q, ignoreCase = true)
                    val from = maxOf(0, i - 30); val to = minOf(m.body.length, i + q.length + 50)
                    mapOf("message_id" to m.id, "chat_id" to m.chatId, "chat_title" to state.chatJson(mine[m.chatId]!!, me)["title"],
                        "topic_id" to m.topicId, "sender" to state.users[m.senderId]?.let(state::userJson),
                        "snippet" to (if (from > 0) "…" else "") + m.body.substring(from, to) + (if (to < m.body.length) "…" else ""),
                        "created_at" to m.createdAt)
                }
            val users = if (chatId != null) emptyList() else state.users.values.filter { u ->
                listOfNotNull(u.name, u.username, u.position, u.email).any { it.contains(q, true) } }.map(state::userJson)
            val chats = if (chatId != null) emptyList() else mine.values.map { state.chatJson(it, me) }
                .filter { (it["title"] as String?)?.contains(q, true) == true }
            mapOf("q" to q, "results" to hits, "users" to users, "chats" to chats)
        }

        // ── chats ──
        route("GET", "/api/chats") {
            mapOf("chats" to state.chats.values.filter { me in it.members }.sortedByDescending { it.updatedAt }.map { state.chatJson(it, me) })
        }
        route("POST", "/api/chats/favorites") { mapOf("chat" to state.chatJson(favorites(me), me)) }
        route("POST", "/api/chats") {
            val c = when (str("kind")) {
                "direct" -> {
                    val peer = state.user(int("user_id") ?: fail(400, "user_required", "Не выбран собеседник")).id
                    if (peer == me) favorites(me)
                    else state.chats.values.firstOrNull { it.kind == "direct" && it.favoritesOf == null && it.members.keys == setOf(me, peer) }
                        ?: newChat("direct", null, false, false).also {
                            it.members[me] = "member"; it.members[peer] = "member"
                            state.emitChat(it, "chat", null, me, mapOf("action" to "created"))
                        }
                }
                "group" -> {
                    val title = str("title")?.trim().orEmpty()
                    if (title.isEmpty()) fail(400, "title_required", "Введите название")
                    val ids = ints("member_ids").onEach { state.user(it) }
                    newChat("group", title, bool("is_private") == true, bool("topics_enabled") == true).also { c ->
                        c.members[me] = "owner"
                        ids.filter { it != me }.forEach { c.members[it] = "member" }
                        state.emitChat(c, "chat", null, me, mapOf("action" to "created"))
                    }
                }
                else -> fail(400, "bad_kind", "Неизвестный тип чата")
            }
            mapOf("chat" to state.chatJson(c, me))
        }
        route("GET", "/api/chats/(\\d+)") { g -> mapOf("chat" to state.chatJson(state.chatOf(g[0].toInt(), me), me)) }
        route("POST", "/api/chats/(\\d+)/pin") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            if (bool("pinned") == true) c.pinnedBy += me else c.pinnedBy -= me
            ok()
        }
        route("POST", "/api/chats/(\\d+)/members") { g ->
            val c = moderated(g[0].toInt())
            val added = ints("user_ids").onEach { state.user(it) }.filter { it !in c.members }
            added.forEach { c.members[it] = "member" }
            if (added.isNotEmpty()) state.emitChat(c, "chat", null, me, mapOf("action" to "members", "user_ids" to added))
            mapOf("chat" to state.chatJson(c, me))
        }
        route("POST", "/api/chats/(\\d+)/avatar") { g ->
            val c = moderated(g[0].toInt())
            c.avatar = form["avatar"]?.data?.takeIf { it.isNotEmpty() } ?: fail(400, "file_required", "Нет файла")
            c.avatarVer++
            state.emitChat(c, "chat", null, me, mapOf("action" to "avatar"))
            val url = state.chatJson(c, me)["avatar_url"]
            mapOf("avatar" to url, "avatar_url" to url)
        }
        route("POST", "/api/chats/(\\d+)/read") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            state.markRead(c, int("topic_id"), long("upto_id") ?: fail(400, "upto_required", "Нет upto_id"), me)
            ok()
        }
        route("POST", "/api/chats/(\\d+)/typing") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            state.emitChat(c, "typing", int("topic_id"), me,
                mapOf("user_id" to me, "name" to state.user(me).name, "action" to str("action").orEmpty()))
            ok()
        }

        // ── topics ──
        route("GET", "/api/chats/(\\d+)/topics") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            mapOf("topics" to state.topics.values.filter { it.chatId == c.id }.map { state.topicJson(it, me) })
        }
        route("POST", "/api/chats/(\\d+)/topics") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            if (!c.topicsEnabled) fail(400, "topics_disabled", "В этом чате нет тем")
            val title = str("title")?.trim().orEmpty()
            if (title.isEmpty()) fail(400, "title_required", "Введите название")
            val t = TopicRec(state.nextTopic++, c.id, title, str("icon"), stamp())
            state.topics[t.id] = t
            state.emitChat(c, "topic", t.id, me, mapOf("topic_id" to t.id, "action" to "created"))
            mapOf("topic" to state.topicJson(t, me))
        }
        route("PATCH", "/api/topics/(\\d+)") { g ->
            val t = state.topics[g[0].toInt()] ?: fail(404, "topic_not_found", "Тема не найдена")
            val c = state.chatOf(t.chatId, me)
            str("title")?.let { if (it.isBlank()) fail(400, "title_required", "Введите название"); t.title = it.trim() }
            str("icon")?.let { t.icon = it }
            state.emitChat(c, "topic", t.id, me, mapOf("topic_id" to t.id, "action" to "updated"))
            mapOf("topic" to state.topicJson(t, me))
        }

        // ── messages ──
        route("GET", "/api/chats/(\\d+)/messages") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            val limit = (query["limit"]?.toInt() ?: 50).coerceIn(1, 200)
            val before = query["before_id"]?.toLong()
            val all = state.chatMessages(c.id, query["topic_id"]?.toInt()).filter { before == null || it.id < before }
            mapOf("messages" to all.takeLast(limit).map { state.messageJson(it, me) }, "has_more" to (all.size > limit))
        }
        route("POST", "/api/chats/(\\d+)/messages") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            val uuid = str("client_uuid")?.takeIf { it.isNotEmpty() }
            uuid?.let { state.byUuid["$me:$it"] }?.let { return@route mapOf("message" to state.messageJson(state.messages[it]!!, me), "duplicate" to true) }
            val topicId = int("topic_id")?.also { if (state.topics[it]?.chatId != c.id) fail(404, "topic_not_found", "Тема не найдена") }
            val replyTo = long("reply_to_id")?.also { if (state.messages[it]?.chatId != c.id) fail(404, "message_not_found", "Сообщение не найдено") }
            val fwd = long("forward_of")?.let { state.messageOf(it, me) }?.also { if (it.deletedAt != null) fail(404, "message_not_found", "Сообщение удалено") }
            var text = str("text").orEmpty()
            var atts = ints("attachments").onEach {
                if (state.attachments[it]?.ownerId != me) fail(400, "bad_attachment", "Вложение не найдено")
            }
            if (fwd != null) { if (text.isBlank()) text = fwd.body; if (atts.isEmpty()) atts = fwd.attachments }
            if (text.isBlank() && atts.isEmpty()) fail(400, "empty_message", "Пустое сообщение")
            if (text.length > MAX_CHARS) fail(400, "too_long", "Сообщение слишком длинное")
            if (atts.size > MAX_ATTACHMENTS) fail(400, "too_many_attachments", "Слишком много вложений")
            val m = MessageRec(state.nextMessage++, c.id, topicId, me, text, stamp(), replyTo,
                fwd?.let { it.forwardFromName ?: state.users[it.senderId]?.name }, atts, uuid)
            state.messages[m.id] = m
            uuid?.let { state.byUuid["$me:$it"] = m.id }
            c.updatedAt = m.createdAt
            state.emitChat(c, "message", topicId, me, mapOf("message_id" to m.id, "action" to "created"))
            mapOf("message" to state.messageJson(m, me), "duplicate" to false)
        }
        route("PATCH", "/api/messages/(\\d+)") { g ->
            val m = state.messageOf(g[0].toLong(), me)
            if (m.senderId != me) fail(403, "forbidden", "Можно изменять только свои сообщения")
            if (m.deletedAt != null) fail(400, "deleted", "Сообщение удалено")
            val text = str("text").orEmpty()
            if (text.isBlank() && m.attachments.isEmpty()) fail(400, "empty_message", "Пустое сообщение")
            if (text.length > MAX_CHARS) fail(400, "too_long", "Сообщение слишком длинное")
            m.body = text; m.editedAt = stamp()
            state.emitChat(state.chats[m.chatId]!!, "message", m.topicId, me, mapOf("message_id" to m.id, "action" to "edited"))
            mapOf("message" to state.messageJson(m, me))
        }
        route("DELETE", "/api/messages/(\\d+)") { g ->
            val m = state.messageOf(g[0].toLong(), me)
            val c = state.chats[m.chatId]!!
            if (m.senderId != me && c.kind != "direct" && c.members[me] !in setOf("owner", "admin"))
                fail(403, "forbidden", "Нет прав на удаление")
            if (m.deletedAt == null) {
                m.deletedAt = stamp(); m.body = ""; m.attachments = emptyList(); m.reactions.clear(); c.pins -= m.id
                state.emitChat(c, "message", m.topicId, me, mapOf("message_id" to m.id, "action" to "deleted"))
            }
            ok()
        }
        route("POST", "/api/messages/(\\d+)/reactions") { g ->
            val m = state.messageOf(g[0].toLong(), me)
            val emoji = str("emoji")?.takeIf { it.isNotBlank() } ?: fail(400, "emoji_required", "Нет реакции")
            if (m.deletedAt != null) fail(400, "deleted", "Сообщение удалено")
            if (m.reactions.getOrPut(emoji) { LinkedHashSet() }.add(me))
                state.emitChat(state.chats[m.chatId]!!, "message", m.topicId, me, mapOf("message_id" to m.id, "action" to "reaction"))
            ok()
        }
        route("DELETE", "/api/messages/(\\d+)/reactions/([^/]+)") { g ->
            val m = state.messageOf(g[0].toLong(), me)
            val emoji = URLDecoder.decode(g[1], "UTF-8")
            if (m.reactions[emoji]?.remove(me) == true) {
                if (m.reactions[emoji]!!.isEmpty()) m.reactions.remove(emoji)
                state.emitChat(state.chats[m.chatId]!!, "message", m.topicId, me, mapOf("message_id" to m.id, "action" to "reaction"))
            }
            ok()
        }
        route("POST", "/api/messages/receipts") {
            val fresh = body.getAsJsonArray("delivered")?.mapNotNull { state.messages[it.asLong] }.orEmpty()
                .filter { it.senderId != me && me in (state.chats[it.chatId]?.members ?: emptyMap<Int, String>()) && it.deliveredTo.add(me) }
            for ((chatId, ms) in fresh.groupBy { it.chatId })
                state.emit("receipt", chatId, null, me, mapOf("user_id" to me, "message_ids" to ms.map { it.id }), ms.map { it.senderId })
            body.getAsJsonObject("read_upto")?.let { r ->
                val c = state.chatOf(r["chat_id"].asInt, me)
                state.markRead(c, r.get("topic_id")?.takeUnless { it.isJsonNull }?.asInt, r["id"].asLong, me)
            }
            ok()
        }

        // ── pins ──
        route("GET", "/api/chats/(\\d+)/pins") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            mapOf("pins" to c.pins.reversed().mapNotNull { state.messages[it] }.map { state.messageJson(it, me) })
        }
        route("POST", "/api/chats/(\\d+)/pins") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            val m = state.messages[long("message_id") ?: -1]?.takeIf { it.chatId == c.id && it.deletedAt == null }
                ?: fail(404, "message_not_found", "Сообщение не найдено")
            if (m.id !in c.pins) {
                c.pins += m.id
                state.emitChat(c, "message", m.topicId, me, mapOf("message_id" to m.id, "action" to "pinned"))
            }
            ok()
        }
        route("DELETE", "/api/chats/(\\d+)/pins/(\\d+)") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            if (c.pins.remove(g[1].toLong()))
                state.emitChat(c, "message", state.messages[g[1].toLong()]?.topicId, me, mapOf("message_id" to g[1].toLong(), "action" to "unpinned"))
            ok()
        }

        // ── galleries: media, files, links ──
        route("GET", "/api/chats/(\\d+)/(media|files|links)") { g ->
            val c = state.chatOf(g[0].toInt(), me)
            val limit = (query["limit"]?.toInt() ?: 50).coerceIn(1, 500)
            val items = ArrayList<Map<String, Any?>>()
            for (m in state.chatMessages(c.id).filter { it.deletedAt == null }.reversed()) {
                val sender = state.users[m.senderId]
                val base = mapOf("message_id" to m.id, "chat_id" to c.id, "topic_id" to m.topicId, "created_at" to m.createdAt,
                    "sender" to sender?.let(state::userJson), "sender_name" to sender?.name)
                if (g[1] == "links") {
                    LINK.findAll(m.body).map { it.value.trimEnd('.', ',', ')', ';', ':', '!', '?') }.forEach {
                        items += base + mapOf("kind" to "link", "url" to it, "name" to it)
                    }
                } else {
                    val media = setOf("photo", "video", "video_note")
                    m.attachments.mapNotNull { state.attachments[it] }
                        .filter { if (g[1] == "media") it.kind in media else it.kind == "file" }
                        .forEach { items += base + state.attachmentJson(it) }
                }
            }
            mapOf("items" to items.take(limit))
        }

        // ── files ──
        route("POST", "/api/uploads") {
            val c = state.chatOf(form["chat_id"]?.text?.toInt() ?: fail(400, "chat_required", "Нет chat_id"), me)
            val file = form["file"]?.takeIf { it.data.isNotEmpty() } ?: fail(400, "file_required", "Нет файла")
            if (file.data.size > MAX_UPLOAD) fail(413, "too_large", "Файл слишком большой")
            val name = file.filename?.takeIf { it.isNotBlank() } ?: "file"
            val a = AttachmentRec(state.nextAttachment++, me, c.id, form["kind"]?.text ?: "file", name,
                file.type ?: java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream",
                file.data, form["thumb"]?.data?.takeIf { it.isNotEmpty() }, form["width"]?.text?.toInt(),
                form["height"]?.text?.toInt(), form["duration_ms"]?.text?.toInt(), form["is_original"]?.text?.toInt() ?: 0)
            state.attachments[a.id] = a
            mapOf("attachment" to state.attachmentJson(a))
        }
        route("GET", "/api/files/(\\d+)(/thumb)?") { g ->
            val a = state.attachments[g[0].toInt()] ?: fail(404, "file_not_found", "Файл не найден")
            val seen = a.ownerId == me || state.messages.values.any { a.id in it.attachments && me in (state.chats[it.chatId]?.members ?: emptyMap<Int, String>()) }
            if (!seen) fail(403, "forbidden", "Нет доступа к файлу")
            if (g[1].isEmpty()) Raw(a.mime, a.data) else Raw("image/jpeg", a.thumb ?: fail(404, "file_not_found", "Нет миниатюры"))
        }

        // ── MAX bridge ──
        route("GET", "/api/max/status") {
            val u = state.user(me)
            mapOf("configured" to true, "linked" to (u.maxUserId != null), "account" to u.maxUserId?.let { mapOf("max_user_id" to it) },
                "route" to "bot", "bot_username" to "tellenor_bridge_bot")
        }
        route("POST", "/api/max/link-code") {
            val code = (100000 + random.nextInt(900000)).toString()
            state.linkCodes[me] = code
            mapOf("code" to code, "ttl_minutes" to 10)
        }
        route("POST", "/api/max/unlink") {
            val u = state.user(me)
            if (u.maxUserId == null) fail(400, "not_linked", "Аккаунт MAX не привязан")
            u.maxUserId = null
            ok()
        }

        // ── server-sent events ──
        route("GET", "/api/stream", locked = false) { stream(this) }
    }

    private fun favorites(me: Int): ChatRec = state.chats.values.firstOrNull { it.favoritesOf == me }
        ?: ChatRec(state.nextChat++, "direct", null, null, true, false, me, stamp()).also {
            it.members[me] = "owner"; state.chats[it.id] = it
        }

    private fun newChat(kind: String, title: String?, private: Boolean, topics: Boolean) =
        ChatRec(state.nextChat++, kind, title, null, private, topics, null, stamp()).also { state.chats[it.id] = it }

    /** A group the caller owns or administers. */
    private fun Ctx.moderated(id: Int): ChatRec {
        val c = state.chatOf(id, me)
        if (c.kind != "group" || c.members[me] !in setOf("owner", "admin")) fail(403, "forbidden", "Недостаточно прав")
        return c
    }

    /** `GET /api/stream`: events for this user after Last-Event-ID (or from now), a ping every 15 s. */
    private fun stream(ctx: Ctx): Any {
        val me = ctx.me
        val session = ctx.session!!
        var last = ctx.ex.requestHeaders.getFirst("Last-Event-ID")?.toLongOrNull() ?: state.locked { state.nextEvent - 1 }
        ctx.ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ctx.ex.responseHeaders.set("Cache-Control", "no-cache")
        ctx.ex.sendResponseHeaders(200, 0)
        val out = ctx.ex.responseBody
        state.locked { state.users[me]?.let { it.streams++ } }
        try {
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (!stopped) {
                fun pending() = state.events.filter { it.id > last && me in it.audience }
                var idle = false
                val batch = state.locked {
                    pending().ifEmpty { idle = !state.changed.await(15, TimeUnit.SECONDS); pending() }
                        .map { it.id to gson.toJson(state.eventJson(it)) }
                }
                if (stopped || state.locked { state.sessions[session.token] } == null) break
                if (idle) out.write(": ping\n\n".toByteArray())
                for ((id, json) in batch) { out.write("id: $id\ndata: $json\n\n".toByteArray()); last = id }
                out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            state.locked { state.users[me]?.let { it.streams-- } }
        }
        return Streamed
    }

    companion object {
        private val LINK = Regex("""https?://[^\s<>"]+""")

        /** Starts on 127.0.0.1:[port] (0 = any free port) over [state] (a fresh seed by default). */
        fun start(port: Int = 0, state: StubState = StubState.load()): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            val server = StubServer(state, http, pool)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8080, StubState.load(args.getOrNull(1) ?: "stubs/seed.json"))
            println("Stub messenger server: ${server.url}")
            Thread.currentThread().join()
        }
    }
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** A small multipart/form-data parser: parts by name, with filename and content type. */
fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("boundary=") }
        ?.removePrefix("boundary=")?.trim('"') ?: fail(400, "bad_request", "Ожидается multipart/form-data")
    val parts = LinkedHashMap<String, Part>()
    val delim = "\r\n--$boundary".toByteArray()
    var pos = indexOf(body, delim.copyOfRange(2, delim.size), 0)
    if (pos < 0) fail(400, "bad_request", "Пустой multipart")
    pos += delim.size - 2
    while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
        val end = indexOf(body, delim, headEnd + 4)
        if (headEnd < 0 || end < 0) fail(400, "bad_request", "Неполный multipart")
        val headers = String(body, pos + 2, headEnd - pos - 2, Charsets.UTF_8).split("\r\n")
        val disp = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        fun param(n: String) = Regex("""(?:^|;)\s*$n="([^"]*)"""").find(disp)?.groupValues?.get(1)
        val name = param("name") ?: ""
        parts[name] = Part(name, param("filename"),
            headers.firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(':')?.trim(),
            body.copyOfRange(headEnd + 4, end))
        pos = end + delim.size
    }
    return parts
}
