/*
 * Keeps one server-sent event stream open to the API's stream endpoint and resumes from the last
 * event id stored in Session. Parsed events and the open notice are posted to the main looper, so
 * both callbacks run on the main thread. A failure or a server close schedules a new connect with
 * a growing delay. Reconnecting ends on a 401 or after stop.
 */
package ru.tellenor.messenger.net

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import ru.tellenor.messenger.core.Json
import ru.tellenor.messenger.core.Session

/** okhttp-sse клиент к /api/stream с reconnect + Last-Event-ID. */
class SseClient(
    private val onEvent: (SseEvent) -> Unit,
    private val onConnected: () -> Unit = {},
) {
    private val handler = Handler(Looper.getMainLooper())
    private var source: EventSource? = null
    // connect and onFailure check this flag, so a pending retry or a late failure cannot reopen
    // the stream after stop.
    private var stopped = false
    private var attempts = 0

    fun start() { stopped = false; connect() }

    fun stop() {
        stopped = true
        // Drops any scheduled reconnect and any event posts still queued.
        handler.removeCallbacksAndMessages(null)
        source?.cancel()
        source = null
    }

    private fun connect() {
        if (stopped) return
        val req = Request.Builder()
            .url(Api.base() + "/api/stream")
            .header("Accept", "text/event-stream")
        if (Session.lastEventId > 0)
            req.header("Last-Event-ID", Session.lastEventId.toString())
        val factory = EventSources.createFactory(Api.client)
        source = factory.newEventSource(req.build(), object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                // A successful open resets the backoff, so the next failure waits 2 seconds again.
                attempts = 0
                handler.post { onConnected() }
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // The id is stored before parsing, so an event that cannot be parsed still
                // advances the Last-Event-ID sent on reconnect.
                id?.toLongOrNull()?.let { if (it > 0) Session.lastEventId = it }
                val ev = runCatching { Json.gson.fromJson(data, SseEvent::class.java) }.getOrNull() ?: return
                handler.post { onEvent(ev) }
            }

            // A stream that the server ends is opened again, as after a failure.
            override fun onClosed(eventSource: EventSource) = onFailure(eventSource, null, null)

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (stopped) return
                if (response?.code == 401) {
                    // Сессия умерла: не переподключаемся, сообщаем UI.
                    handler.post { onEvent(SseEvent(kind = "unauthorized")) }
                    return
                }
                attempts++
                // Экспоненциальная задержка: 2, 4, ... 30 секунд максимум.
                val delay = minOf(30_000L, 1_000L * (1L shl minOf(attempts, 5)))
                handler.postDelayed({ connect() }, delay)
            }
        })
    }
}
