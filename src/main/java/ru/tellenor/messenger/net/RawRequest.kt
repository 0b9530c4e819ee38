package ru.tellenor.messenger.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.tellenor.messenger.data.ApiErrorBody

/**
 * Прямой запрос без разбора модели — возвращает сырой текст тела, если
 * код успешный, иначе бросает [ApiException].
 */
suspend fun rawBody(method: String, path: String, body: Any? = null): String = withContext(Dispatchers.IO) {
    Api.client.newCall(Api.builder(method, path, body).build()).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            // An empty or non-JSON error body gives null here, so the generic message with the
            // HTTP status is used instead.
            val err = runCatching { Api.gson.fromJson(text, ApiErrorBody::class.java) }.getOrNull()
            throw ApiException(err?.error ?: "Ошибка сервера ${resp.code}", resp.code, err?.code)
        }
        text
    }
}
