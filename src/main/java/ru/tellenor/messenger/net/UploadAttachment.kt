/*
 * Sends one file to the uploads endpoint as a multipart form on the IO dispatcher, then turns the
 * JSON reply into an attachment. The form is built first, with optional parts appended only when
 * they are present. The request then runs through the shared Api client. A failed status becomes
 * an ApiException carrying the server's message when the body parses, else a fixed text.
 */
package ru.tellenor.messenger.net

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import ru.tellenor.messenger.data.ApiErrorBody
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.data.UploadResponse

/**
 * Загружает вложение в чат [chatId] через `POST /api/uploads` и возвращает
 * [Attachment] из ответа. Имя файла — [displayName], а если он не задан — имя [file].
 * [thumb] отправляется как JPEG-миниатюра, если передан; [width], [height] и
 * [durationMs] — если заданы.
 */
suspend fun uploadBody(
    chatId: Int,
    kind: String,
    displayName: String?,
    file: File,
    mime: String,
    thumb: File?,
    width: Int?,
    height: Int?,
    durationMs: Int?,
): Attachment? = withContext(Dispatchers.IO) {
    // MIME text that OkHttp cannot parse gives the file part a null media type instead of
    // throwing; is_original is always sent as 1.
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("chat_id", chatId.toString())
        .addFormDataPart("kind", kind)
        .addFormDataPart("is_original", "1")
        .addFormDataPart("file", displayName ?: file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
    // Each null optional adds no part, so the server sees only the fields the caller supplied.
    thumb?.let { body.addFormDataPart("thumb", "thumb.jpg", it.asRequestBody("image/jpeg".toMediaType())) }
    width?.let { body.addFormDataPart("width", it.toString()) }
    height?.let { body.addFormDataPart("height", it.toString()) }
    durationMs?.let { body.addFormDataPart("duration_ms", it.toString()) }

    val request = Request.Builder()
        .url("${Api.base()}/api/uploads")
        .post(body.build())
        .build()
    Api.client.newCall(request).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            val err = runCatching { Api.gson.fromJson(text, ApiErrorBody::class.java) }.getOrNull()
            // Unlike rawBody, the error code from the body is not passed on, so the exception's
            // code stays null.
            throw ApiException(err?.error ?: "Не удалось загрузить файл", resp.code)
        }
        Api.gson.fromJson(text, UploadResponse::class.java).attachment
    }
}
