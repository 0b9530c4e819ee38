package ru.tellenor.messenger.net

import com.google.gson.JsonObject

/** Событие SSE-стрима. */
class SseEvent(
    val id: Long? = null,
    val kind: String? = null,
    val chat_id: Int? = null,
    val topic_id: Int? = null,
    val actor_id: Int? = null,
    val payload: JsonObject? = null,
    val created_at: String? = null,
)
