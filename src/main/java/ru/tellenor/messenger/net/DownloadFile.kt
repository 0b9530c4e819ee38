package ru.tellenor.messenger.net

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Скачивает файл по относительному пути или абсолютной ссылке [path]
 * и пишет в [dest]. Возвращает [dest].
 */
suspend fun downloadBody(dest: File, path: String): File = withContext(Dispatchers.IO) {
    // Parent directories are created first so FileOutputStream can open dest.
    dest.parentFile?.mkdirs()
    val request = Request.Builder().url(Api.absolute(path)).build()
    // use closes the response even when the non-success check throws.
    Api.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw ApiException("Не удалось скачать файл", resp.code)
        resp.body?.byteStream()?.use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        }
    }
    dest
}
