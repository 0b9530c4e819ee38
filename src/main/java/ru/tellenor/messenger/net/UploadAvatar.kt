/*
 * Uploads a JPEG avatar as a one-part multipart form on the IO dispatcher and parses the JSON
 * reply. A null chat id targets the user's avatar; any other id targets that chat's avatar.
 * Failures throw ApiException with the server's error text when the body parses, otherwise a fixed
 * message.
 */
package ru.tellenor.messenger.net

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import ru.tellenor.messenger.data.ApiErrorBody
import ru.tellenor.messenger.data.AvatarResponse

/**
 * Загружает аватар пользователя ([chatId] == null) или чата: multipart-загрузка
 * JPEG-файла и разбор ответа.
 */
suspend fun uploadAvatarBody(chatId: Int?, file: File): AvatarResponse = withContext(Dispatchers.IO) {
    // For example, chatId 7 posts to /api/chats/7/avatar.
    val path = if (chatId == null) "/api/me/avatar" else "/api/chats/$chatId/avatar"
    val body: RequestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "avatar", "avatar.jpg",
            file.asRequestBody("image/jpeg".toMediaType()),
        )
        .build()
    val request = Request.Builder().url("${Api.base()}$path").post(body).build()
    Api.client.newCall(request).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            val err = runCatching { Api.gson.fromJson(text, ApiErrorBody::class.java) }.getOrNull()
            // Only the HTTP status is kept here; any error code in the body is dropped.
            throw ApiException(err?.error ?: "Не удалось загрузить аватар", resp.code)
        }
        Api.gson.fromJson(text, AvatarResponse::class.java)
    }
}
