package ru.tellenor.messenger.net

import okhttp3.Interceptor
import okhttp3.Response

import ru.tellenor.messenger.core.Session

/**
 * Проставляет `Accept: application/json` всегда и — на методах, кроме GET и HEAD, —
 * заголовок `X-CSRF-Token` из [Session.csrf], если он не пустой. Токен читается
 * в момент отправки.
 */
internal class CsrfInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any Accept the caller already set.
        val builder = request.newBuilder().header("Accept", "application/json")
        if (request.method != "GET" && request.method != "HEAD") {
            // Read on every request, so a changed token takes effect on the next call.
            val token = Session.csrf
            if (token.isNotEmpty()) builder.header("X-CSRF-Token", token)
        }
        return chain.proceed(builder.build())
    }
}
