/*
 * A singleton that maps the messenger server's REST endpoints onto suspend functions sharing one
 * OkHttpClient, one cookie jar and one Gson instance. Most endpoint functions build a JSON request
 * through raw, which moves the blocking work to Dispatchers.IO and hands it to rawBody, then parse
 * the returned string into a response class. Every URL is built from Session.serverUrl, so login
 * must run before any other call: it sets the server, resets cookies and the CSRF token, then
 * seeds and refreshes Session.csrf. Uploads and downloads follow the same IO-dispatch pattern
 * through their own body functions.
 */
package ru.tellenor.messenger.net

import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.tellenor.messenger.core.Json
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.AvatarResponse
import ru.tellenor.messenger.data.ChatResponse
import ru.tellenor.messenger.data.ChatsResponse
import ru.tellenor.messenger.data.GalleryResponse
import ru.tellenor.messenger.data.LinkCode
import ru.tellenor.messenger.data.LoginResponse
import ru.tellenor.messenger.data.MaxStatus
import ru.tellenor.messenger.data.MessageResponse
import ru.tellenor.messenger.data.MessagesResponse
import ru.tellenor.messenger.data.MetaResponse
import ru.tellenor.messenger.data.OkResponse
import ru.tellenor.messenger.data.PinsResponse
import ru.tellenor.messenger.data.SearchResponse
import ru.tellenor.messenger.data.SessionResponse
import ru.tellenor.messenger.data.TopicResponse
import ru.tellenor.messenger.data.TopicsResponse
import ru.tellenor.messenger.data.UserResponse
import ru.tellenor.messenger.data.UsersResponse

/** REST-клиент сервера мессенджера. Куки сессии хранятся персистентно (cookieJar),
 *  CSRF-токен берётся из ответов сервера и подставляется в запросы (CsrfInterceptor). */
object Api {
    /**
     * Reuses the app-wide Gson from Json, so requests and responses are encoded the same way as
     * other JSON in the app.
     */
    val gson: Gson = Json.gson
    /**
     * This jar is the one the client sends cookies from. login clears it, and cookieHeader reads
     * from it, so all three see the same session.
     */
    val cookieJar = PersistentCookieJar()
    /**
     * The client allows only HTTP/1.1 and retries on connection failure. It uses a 20 s connect
     * timeout and 90 s read and write timeouts, and every call in this object goes through it.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(CsrfInterceptor())
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    fun base() = Session.serverUrl.trimEnd('/')
    /**
     * Any path starting with "http", including "https", is used as is. Otherwise it is appended to
     * base(), so "/files/3" becomes base() + "/files/3".
     */
    fun absolute(path: String) = if (path.startsWith("http")) path else base() + path
    /** Строка cookies сессии для запроса к url. */
    fun cookieHeader(url: String): String {
        // A URL that OkHttp cannot parse yields an empty header string instead of an exception.
        val u = url.toHttpUrlOrNull() ?: return ""
        // Each cookie the jar would send to this URL is rendered by cookieNameValue, and the
        // results are joined with "; ".
        return cookieJar.loadForRequest(u).joinToString("; ", transform = ::cookieNameValue)
    }

    /**
     * Only the exact strings "GET" and "DELETE" are sent without a body. Every other method always
     * carries a JSON body, and a null body becomes "{}".
     */
    internal fun builder(method: String, path: String, body: Any?): Request.Builder {
        // The URL is base() + path without absolute(), so callers pass a relative path. OkHttp's
        // url(String) throws IllegalArgumentException if the result is not a valid HTTP URL.
        val rb = Request.Builder().url(base() + path)
        when (method) {
            "GET" -> rb.get()
            "DELETE" -> rb.delete()
            else -> {
                val payload = if (body == null) "{}" else gson.toJson(body)
                rb.method(method, payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
        }
        return rb
    }

    /**
     * Callers may use this from the main thread because the request runs on Dispatchers.IO. The
     * string it returns comes from rawBody.
     */
    suspend fun raw(method: String, path: String, body: Any? = null): String =
        withContext(Dispatchers.IO) { rawBody(method, path, body) }

    /**
     * Order matters here. First the server is set, then the previous user's cookies and token are
     * dropped, then a fresh CSRF token is fetched, and only then are the credentials posted.
     */
    suspend fun login(server: String, username: String, password: String, remember: Boolean): LoginResponse {
        Session.serverUrl = server
        cookieJar.clear(); Session.csrf = ""
        // A failing session() call is swallowed by runCatching, so login still proceeds with an
        // empty Session.csrf.
        runCatching { session() }.getOrNull()?.csrf?.let { Session.csrf = it }
        val res = gson.fromJson(
            raw("POST", "/api/auth/login", mapOf("username" to username, "password" to password, "remember" to remember)),
            LoginResponse::class.java
        )
        // A token or user present in the login reply replaces the one set earlier. If either is
        // missing, the current value is kept.
        res.csrf?.let { Session.csrf = it }
        res.user?.let { Session.saveUser(it) }
        return res
    }
    suspend fun session(): SessionResponse = gson.fromJson(raw("GET", "/api/auth/session"), SessionResponse::class.java)
    suspend fun meta(): MetaResponse = gson.fromJson(raw("GET", "/api/meta"), MetaResponse::class.java)
    suspend fun me(): UserResponse = gson.fromJson(raw("GET", "/api/me"), UserResponse::class.java)
    suspend fun updateProfile(name: String, position: String, phone: String, email: String): UserResponse =
        gson.fromJson(raw("PATCH", "/api/me", mapOf("full_name" to name, "position" to position, "phone" to phone, "email" to email)), UserResponse::class.java)
    suspend fun changePassword(current: String, next: String): OkResponse =
        gson.fromJson(raw("POST", "/api/me/password", mapOf("current_password" to current, "new_password" to next)), OkResponse::class.java)

    suspend fun chats(): ChatsResponse = gson.fromJson(raw("GET", "/api/chats"), ChatsResponse::class.java)
    /**
     * An empty map is serialized to "{}", so this POST carries an empty object.
     */
    suspend fun favorites(): ChatResponse = gson.fromJson(raw("POST", "/api/chats/favorites", emptyMap<String, Any>()), ChatResponse::class.java)
    suspend fun pinChat(chatId: Int, pinned: Boolean): OkResponse =
        gson.fromJson(raw("POST", "/api/chats/$chatId/pin", mapOf("pinned" to pinned)), OkResponse::class.java)
    suspend fun chat(id: Int): ChatResponse = gson.fromJson(raw("GET", "/api/chats/$id"), ChatResponse::class.java)
    suspend fun createDirect(userId: Int): ChatResponse =
        gson.fromJson(raw("POST", "/api/chats", mapOf("kind" to "direct", "user_id" to userId)), ChatResponse::class.java)
    suspend fun createGroup(title: String, memberIds: List<Int>, isPrivate: Boolean, topicsEnabled: Boolean): ChatResponse =
        gson.fromJson(raw("POST", "/api/chats", mapOf("kind" to "group", "title" to title, "member_ids" to memberIds,
            "is_private" to isPrivate, "topics_enabled" to topicsEnabled)), ChatResponse::class.java)
    suspend fun topics(chatId: Int): TopicsResponse = gson.fromJson(raw("GET", "/api/chats/$chatId/topics"), TopicsResponse::class.java)
    suspend fun createTopic(chatId: Int, title: String): TopicResponse =
        gson.fromJson(raw("POST", "/api/chats/$chatId/topics", mapOf("title" to title)), TopicResponse::class.java)
    /**
     * This overload matches the one above but also sends an icon.
     */
    suspend fun createTopic(chatId: Int, title: String, icon: String): TopicResponse =
        gson.fromJson(raw("POST", "/api/chats/$chatId/topics", mapOf("title" to title, "icon" to icon)), TopicResponse::class.java)
    suspend fun updateTopic(topicId: Int, title: String, icon: String): TopicResponse =
        gson.fromJson(raw("PATCH", "/api/topics/$topicId", mapOf("title" to title, "icon" to icon)), TopicResponse::class.java)
    suspend fun addMembers(chatId: Int, ids: List<Int>): ChatResponse =
        gson.fromJson(raw("POST", "/api/chats/$chatId/members", mapOf("user_ids" to ids)), ChatResponse::class.java)

    /**
     * The page size is fixed at 50, and optional filters are appended only when non-null. For
     * example, chatId 7, topicId null and beforeId 120 give
     * "/api/chats/7/messages?limit=50&before_id=120".
     */
    suspend fun messages(chatId: Int, topicId: Int?, beforeId: Long?): MessagesResponse {
        val path = buildString {
            append("/api/chats/$chatId/messages?limit=50")
            topicId?.let { append("&topic_id=$it") }
            beforeId?.let { append("&before_id=$it") }
        }
        return gson.fromJson(raw("GET", path), MessagesResponse::class.java)
    }

    /**
     * The "attachments" key is added only when attachmentIds is non-empty. The remaining keys are
     * always put into the map, even when their values are null.
     */
    suspend fun sendMessage(
        chatId: Int, text: String, clientUuid: String, topicId: Int?, replyToId: Long?, forwardOf: Long?,
        attachmentIds: List<Int>
    ): MessageResponse =
        gson.fromJson(
            raw("POST", "/api/chats/$chatId/messages", mutableMapOf<String, Any?>(
                "text" to text, "client_uuid" to clientUuid, "topic_id" to topicId,
                "reply_to_id" to replyToId, "forward_of" to forwardOf
            ).apply { if (attachmentIds.isNotEmpty()) put("attachments", attachmentIds) }),
            MessageResponse::class.java
        )

    suspend fun editMessage(id: Long, text: String): MessageResponse =
        gson.fromJson(raw("PATCH", "/api/messages/$id", mapOf("text" to text)), MessageResponse::class.java)
    suspend fun deleteMessage(id: Long): OkResponse = gson.fromJson(raw("DELETE", "/api/messages/$id"), OkResponse::class.java)
    /**
     * Adding a reaction posts the emoji in the body. Removing it puts the emoji in the path after
     * URLEncoder form-encoding, which turns spaces into "+" and non-ASCII characters into %XX
     * bytes.
     */
    suspend fun react(id: Long, emoji: String, add: Boolean): OkResponse =
        if (add) gson.fromJson(raw("POST", "/api/messages/$id/reactions", mapOf("emoji" to emoji)), OkResponse::class.java)
        else gson.fromJson(raw("DELETE", "/api/messages/$id/reactions/${URLEncoder.encode(emoji, "UTF-8")}"), OkResponse::class.java)

    suspend fun pins(chatId: Int): PinsResponse = gson.fromJson(raw("GET", "/api/chats/$chatId/pins"), PinsResponse::class.java)
    /**
     * The add flag picks between POST and DELETE, in the same way as react.
     */
    suspend fun pin(chatId: Int, messageId: Long, add: Boolean): OkResponse =
        if (add) gson.fromJson(raw("POST", "/api/chats/$chatId/pins", mapOf("message_id" to messageId)), OkResponse::class.java)
        else gson.fromJson(raw("DELETE", "/api/chats/$chatId/pins/$messageId"), OkResponse::class.java)

    suspend fun read(chatId: Int, topicId: Int?, uptoId: Long): OkResponse =
        gson.fromJson(raw("POST", "/api/chats/$chatId/read", mapOf("topic_id" to topicId, "upto_id" to uptoId)), OkResponse::class.java)
    suspend fun setTyping(chatId: Int, action: String, topicId: Int?): OkResponse =
        gson.fromJson(raw("POST", "/api/chats/$chatId/typing", mapOf("action" to action, "topic_id" to topicId)), OkResponse::class.java)
    /**
     * "read_upto" is sent only when both chatId and readId are non-null, and topicId may be null
     * inside it. For example, chatId 5 with readId null sends only the delivered list.
     */
    suspend fun receipts(delivered: List<Long>, chatId: Int?, topicId: Int?, readId: Long?): OkResponse =
        gson.fromJson(raw("POST", "/api/messages/receipts", mutableMapOf<String, Any?>("delivered" to delivered).apply {
            if (chatId != null && readId != null) put("read_upto", mapOf("chat_id" to chatId, "topic_id" to topicId, "id" to readId))
        }), OkResponse::class.java)

    suspend fun users(): UsersResponse = gson.fromJson(raw("GET", "/api/users"), UsersResponse::class.java)
    suspend fun user(id: Int): UserResponse = gson.fromJson(raw("GET", "/api/users/$id"), UserResponse::class.java)

    /**
     * The query is form-encoded, so "a b" becomes "q=a+b". "&chat_id=" is appended only when
     * chatId is given.
     */
    suspend fun search(query: String, chatId: Int? = null): SearchResponse =
        gson.fromJson(raw("GET", "/api/search?q=${URLEncoder.encode(query, "UTF-8")}" +
                if (chatId != null) "&chat_id=$chatId" else ""), SearchResponse::class.java)

    /**
     * tab is inserted into the path unencoded, so it must be a valid path segment. The limit is
     * fixed at 200.
     */
    suspend fun gallery(chatId: Int, tab: String): GalleryResponse =
        gson.fromJson(raw("GET", "/api/chats/$chatId/$tab?limit=200"), GalleryResponse::class.java)

    suspend fun maxStatus(): MaxStatus = gson.fromJson(raw("GET", "/api/max/status"), MaxStatus::class.java)
    /**
     * As with the other empty-map calls, the POST body is "{}".
     */
    suspend fun maxLinkCode(): LinkCode = gson.fromJson(raw("POST", "/api/max/link-code", emptyMap<String, Any>()), LinkCode::class.java)
    suspend fun maxUnlink(): OkResponse = gson.fromJson(raw("POST", "/api/max/unlink", emptyMap<String, Any>()), OkResponse::class.java)

    /**
     * The function only sends the request. The cookie jar and Session.csrf are left unchanged by
     * this function.
     */
    suspend fun logout(): OkResponse = gson.fromJson(raw("POST", "/api/auth/logout", emptyMap<String, Any>()), OkResponse::class.java)

    /**
     * The parameter order differs from uploadBody, which takes kind and displayName before file.
     * When editing, match the arguments by name rather than by position. The result is nullable.
     */
    suspend fun upload(chatId: Int, file: File, kind: String, mime: String, thumb: File?, width: Int?, height: Int?, durationMs: Int?, displayName: String? = null): Attachment? =
        withContext(Dispatchers.IO) { uploadBody(chatId, kind, displayName, file, mime, thumb, width, height, durationMs) }

    /**
     * chatId is passed to uploadAvatarBody as is, and may be null.
     */
    suspend fun uploadAvatar(chatId: Int?, file: File): AvatarResponse =
        withContext(Dispatchers.IO) { uploadAvatarBody(chatId, file) }

    /**
     * The file returned is the one downloadBody produces for dest, and the work runs on
     * Dispatchers.IO.
     */
    suspend fun download(path: String, dest: File): File =
        withContext(Dispatchers.IO) { downloadBody(dest, path) }
}
