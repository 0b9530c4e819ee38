/*
 * StubState.kt — the in-memory state of a test stand-in replacement of the messenger server
 * (stubs/StubServer.kt): users, sessions, chats, topics, messages, attachments and the event log,
 * seeded from stubs/seed.json. It also renders these records as the JSON maps the app's data
 * classes (ru.tellenor.messenger.data.*) read. All access goes through [StubState.locked].
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
fun stamp(t: LocalDateTime = LocalDateTime.now()): String = t.format(TS)

/** An error answered as `{error, code}` with [status]. */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)
fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

class UserRec(
    val id: Int, val username: String, var password: String, var name: String,
    var position: String?, var department: String?, var phone: String?, var email: String?,
) {
    var avatar: ByteArray? = null
    var avatarVer = 0
    var lastSeen: LocalDateTime = LocalDateTime.now().minusDays(1)
    var streams = 0                       // open /api/stream connections
    var maxUserId: String? = null         // linked MAX account
}

class SessionRec(val token: String, var userId: Int?, var csrf: String)

class ChatRec(
    val id: Int, val kind: String, var title: String?, var description: String?,
    var isPrivate: Boolean, var topicsEnabled: Boolean, val favoritesOf: Int?, val createdAt: String,
) {
    val members = LinkedHashMap<Int, String>()   // user id -> role (owner/admin/member)
    val pinnedBy = HashSet<Int>()                // users who pinned the chat in their list
    val pins = ArrayList<Long>()                 // pinned message ids, oldest pin first
    var avatar: ByteArray? = null
    var avatarVer = 0
    var updatedAt = createdAt
}

class TopicRec(val id: Int, val chatId: Int, var title: String, var icon: String?, val createdAt: String)

class MessageRec(
    val id: Long, val chatId: Int, val topicId: Int?, val senderId: Int, var body: String, val createdAt: String,
    val replyToId: Long?, val forwardFromName: String?, var attachments: List<Int>, val clientUuid: String?,
) {
    var editedAt: String? = null
    var deletedAt: String? = null
    val reactions = LinkedHashMap<String, LinkedHashSet<Int>>()
    val deliveredTo = HashSet<Int>()
    val readBy = HashSet<Int>()
}

class AttachmentRec(
    val id: Int, val ownerId: Int, val chatId: Int, val kind: String, val name: String, val mime: String,
    val data: ByteArray, val thumb: ByteArray?, val width: Int?, val height: Int?, val durationMs: Int?, val isOriginal: Int,
)

class EventRec(
    val id: Long, val kind: String, val chatId: Int?, val topicId: Int?, val actorId: Int,
    val payload: Map<String, Any?>, val createdAt: String, val audience: Set<Int>,
)

class StubState {
    val lock = ReentrantLock()
    val changed = lock.newCondition()!!   // signalled on every new event (and on server stop)
    val users = LinkedHashMap<Int, UserRec>()
    val sessions = HashMap<String, SessionRec>()
    val chats = LinkedHashMap<Int, ChatRec>()
    val topics = LinkedHashMap<Int, TopicRec>()
    val messages = LinkedHashMap<Long, MessageRec>()
    val attachments = LinkedHashMap<Int, AttachmentRec>()
    val events = ArrayList<EventRec>()
    val byUuid = HashMap<String, Long>()       // "senderId:client_uuid" -> message id
    val linkCodes = HashMap<Int, String>()     // MAX link codes by user
    var nextChat = 1; var nextTopic = 1; var nextMessage = 1L; var nextAttachment = 1; var nextEvent = 1L

    fun <T> locked(block: () -> T): T = lock.withLock(block)

    // ── lookups ────────────────────────────────────────────────────────────────
    fun user(id: Int) = users[id] ?: fail(404, "user_not_found", "Пользователь не найден")
    fun chatOf(id: Int, me: Int): ChatRec {
        val c = chats[id] ?: fail(404, "chat_not_found", "Чат не найден")
        if (me !in c.members) fail(403, "forbidden", "Нет доступа к чату")
        return c
    }
    fun messageOf(id: Long, me: Int): MessageRec {
        val m = messages[id] ?: fail(404, "message_not_found", "Сообщение не найдено")
        chatOf(m.chatId, me)
        return m
    }
    fun chatMessages(chatId: Int, topicId: Int? = null) =
        messages.values.filter { it.chatId == chatId && (topicId == null || it.topicId == topicId) }
    fun online(u: UserRec) = u.streams > 0 || Duration.between(u.lastSeen, LocalDateTime.now()).seconds < 120
    fun unread(chatId: Int, topicId: Int?, me: Int) =
        chatMessages(chatId, topicId).count { it.senderId != me && it.deletedAt == null && me !in it.readBy }

    /** Appends an event for [audience] (without the actor) and wakes the streams. */
    fun emit(kind: String, chatId: Int?, topicId: Int?, actor: Int, payload: Map<String, Any?>, audience: Collection<Int>) {
        events += EventRec(nextEvent++, kind, chatId, topicId, actor, payload, stamp(), audience.toSet() - actor)
        if (events.size > 2000) events.subList(0, events.size - 2000).clear()
        changed.signalAll()
    }
    fun emitChat(c: ChatRec, kind: String, topicId: Int?, actor: Int, payload: Map<String, Any?>) =
        emit(kind, c.id, topicId, actor, payload, c.members.keys)

    /** Marks the messages of others up to [upto] as read by [me]; sends a `read` event if any changed. */
    fun markRead(c: ChatRec, topicId: Int?, upto: Long, me: Int) {
        val fresh = chatMessages(c.id, topicId).filter { it.id <= upto && it.senderId != me && me !in it.readBy }
        fresh.forEach { it.readBy += me; it.deliveredTo += me }
        if (fresh.isNotEmpty()) emitChat(c, "read", topicId, me, mapOf("user_id" to me, "upto_id" to upto))
    }

    // ── JSON views ─────────────────────────────────────────────────────────────
    fun userJson(u: UserRec) = mapOf(
        "id" to u.id, "name" to u.name, "username" to u.username, "position" to u.position,
        "department" to u.department, "email" to u.email, "phone" to u.phone,
        "avatar" to u.avatar?.let { "/api/avatars/user/${u.id}?v=${u.avatarVer}" },
        "online" to online(u), "last_seen_at" to stamp(u.lastSeen),
    )

    fun attachmentJson(a: AttachmentRec) = mapOf(
        "id" to a.id, "kind" to a.kind, "name" to a.name, "mime" to a.mime, "size" to a.data.size.toLong(),
        "width" to a.width, "height" to a.height, "duration_ms" to a.durationMs, "is_original" to a.isOriginal,
        "url" to "/api/files/${a.id}", "thumb_url" to a.thumb?.let { "/api/files/${a.id}/thumb" },
    )

    fun kindOf(m: MessageRec) = m.attachments.firstOrNull()?.let { attachments[it]?.kind } ?: "text"
    fun statusOf(m: MessageRec) = when {
        (m.readBy - m.senderId).isNotEmpty() -> "read"
        (m.deliveredTo - m.senderId).isNotEmpty() -> "delivered"
        else -> "sent"
    }

    fun lastJson(m: MessageRec) = mapOf(
        "id" to m.id, "body" to m.body, "kind" to kindOf(m), "created_at" to m.createdAt,
        "sender_name" to users[m.senderId]?.name, "sender_id" to m.senderId, "status" to statusOf(m),
    )

    fun messageJson(m: MessageRec, me: Int): Map<String, Any?> = mapOf(
        "id" to m.id, "chat_id" to m.chatId, "topic_id" to m.topicId, "kind" to kindOf(m), "body" to m.body,
        "sender" to users[m.senderId]?.let(::userJson), "created_at" to m.createdAt,
        "edited_at" to m.editedAt, "deleted_at" to m.deletedAt,
        "reply_to" to m.replyToId?.let { messages[it] }?.let {
            mapOf("id" to it.id, "body" to it.body, "kind" to kindOf(it), "sender_name" to users[it.senderId]?.name)
        },
        "forward_from_name" to m.forwardFromName,
        "reactions" to m.reactions.filter { it.value.isNotEmpty() }.map { (emoji, who) ->
            mapOf("emoji" to emoji, "count" to who.size, "me" to (me in who), "users" to who.mapNotNull { users[it]?.name })
        },
        "pinned" to (m.id in (chats[m.chatId]?.pins ?: emptyList<Long>())),
        "status" to statusOf(m),
        "attachments" to m.attachments.mapNotNull { attachments[it] }.map(::attachmentJson),
        "client_uuid" to m.clientUuid,
    )

    fun topicJson(t: TopicRec, me: Int) = mapOf(
        "id" to t.id, "chat_id" to t.chatId, "title" to t.title, "unread_count" to unread(t.chatId, t.id, me),
        "status" to "open", "is_closed" to 0, "created_at" to t.createdAt, "icon" to t.icon,
        "last_message" to chatMessages(t.chatId, t.id).lastOrNull { it.deletedAt == null }?.let(::lastJson),
    )

    fun peerOf(c: ChatRec, me: Int) =
        if (c.kind == "direct" && c.favoritesOf == null) c.members.keys.firstOrNull { it != me }?.let { users[it] } else null

    fun chatJson(c: ChatRec, me: Int): Map<String, Any?> {
        val peer = peerOf(c, me)
        return mapOf(
            "id" to c.id, "kind" to c.kind,
            "title" to if (c.favoritesOf != null) "Избранное" else peer?.name ?: c.title,
            "description" to c.description, "topics_enabled" to if (c.topicsEnabled) 1 else 0,
            "is_private" to if (c.isPrivate) 1 else 0, "member_count" to c.members.size,
            "peer_id" to peer?.id, "peer" to peer?.let(::userJson), "my_role" to c.members[me],
            "my_unread" to unread(c.id, null, me), "my_pinned" to if (me in c.pinnedBy) 1 else 0,
            "last_message" to chatMessages(c.id).lastOrNull { it.deletedAt == null }?.let(::lastJson),
            "peer_presence" to peer?.let { mapOf("online" to online(it), "last_seen_at" to stamp(it.lastSeen)) },
            "members" to c.members.mapNotNull { (id, role) ->
                users[id]?.let { mapOf("id" to id, "name" to it.name, "username" to it.username, "position" to it.position, "role" to role) }
            },
            "topics" to if (c.topicsEnabled) topics.values.filter { it.chatId == c.id }.map { topicJson(it, me) } else null,
            "avatar_url" to c.avatar?.let { "/api/avatars/chat/${c.id}?v=${c.avatarVer}" },
            "is_favorites" to (c.favoritesOf != null), "updated_at" to c.updatedAt,
        )
    }

    fun eventJson(e: EventRec) = mapOf(
        "id" to e.id, "kind" to e.kind, "chat_id" to e.chatId, "topic_id" to e.topicId,
        "actor_id" to e.actorId, "payload" to e.payload, "created_at" to e.createdAt,
    )

    companion object {
        /**
         * Builds a fresh state from the seed file ([path] relative to the working directory, the
         * project root in tests). Seed times are given in minutes before now (`ago_min`).
         */
        fun load(path: String = "stubs/seed.json"): StubState {
            val s = StubState()
            val root = JsonParser.parseString(File(path).readText()).asJsonObject
            fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
            fun ago(o: JsonObject) = LocalDateTime.now().minusMinutes(o.get("ago_min")?.asLong ?: 0)
            for (e in root.getAsJsonArray("users")) {
                val o = e.asJsonObject
                val u = UserRec(o["id"].asInt, o.s("username")!!, o.s("password")!!, o.s("name")!!,
                    o.s("position"), o.s("department"), o.s("phone"), o.s("email"))
                u.lastSeen = ago(o)
                u.maxUserId = o.s("max_user_id")
                s.users[u.id] = u
            }
            for (e in root.getAsJsonArray("chats")) {
                val o = e.asJsonObject
                val c = ChatRec(o["id"].asInt, o.s("kind")!!, o.s("title"), o.s("description"),
                    o.get("is_private")?.asBoolean ?: false, o.has("topics"), null, stamp(ago(o)))
                val owner = o.get("owner")?.asInt
                o.getAsJsonArray("members").forEach { val id = it.asInt; c.members[id] = if (id == owner) "owner" else "member" }
                o.getAsJsonArray("admins")?.forEach { c.members[it.asInt] = "admin" }
                o.getAsJsonArray("topics")?.forEach {
                    val t = it.asJsonObject
                    s.topics[t["id"].asInt] = TopicRec(t["id"].asInt, c.id, t.s("title")!!, t.s("icon"), c.createdAt)
                    s.nextTopic = maxOf(s.nextTopic, t["id"].asInt + 1)
                }
                s.chats[c.id] = c
                s.nextChat = maxOf(s.nextChat, c.id + 1)
            }
            for (e in root.getAsJsonArray("messages")) {
                val o = e.asJsonObject
                val c = s.chats[o["chat"].asInt]!!
                val from = o["from"].asInt
                val at = ago(o)
                val atts = o.getAsJsonObject("file")?.let { f ->
                    val a = AttachmentRec(s.nextAttachment++, from, c.id, f.s("kind") ?: "file", f.s("name")!!,
                        f.s("mime") ?: "application/octet-stream", f.s("content")!!.toByteArray(), null, null, null, null, 1)
                    s.attachments[a.id] = a
                    listOf(a.id)
                } ?: emptyList()
                val m = MessageRec(s.nextMessage++, c.id, o.get("topic")?.asInt, from, o.s("text") ?: "", stamp(at),
                    o.get("reply_to")?.asLong, null, atts, null)
                if (o.get("unread")?.asBoolean != true) c.members.keys.filter { it != from }.forEach { m.readBy += it; m.deliveredTo += it }
                s.messages[m.id] = m
                c.updatedAt = m.createdAt
            }
            return s
        }
    }
}
