/*
 * Moves document files in two directions. One path copies a picked content URI into a private
 * cache folder. The other hands a server file to the system DownloadManager, which fetches it into
 * public Downloads and carries the session cookie as a request header. download lets failures
 * propagate. saveToDownloads builds the name and MIME type from the attachment kind and reports
 * failure as false. Every file name passes through fileNameOf first.
 */
package ru.tellenor.messenger.media

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.net.Api

/**
 * Работа с произвольными файлами-документами:
 * - [copyToCache] — скопировать выбранный файл в кэш;
 * - [download] / [saveToDownloads] — отдать серверный файл системному [DownloadManager]
 *   (он сам скачает во внешний Downloads и покажет уведомление).
 *
 * Куки сессии пробрасываем через Request-Header Cookie.
 */
object Documents {
    /**
     * Скопировать файл по content:// uri в кэш.
     */
    fun copyToCache(context: Context, uri: Uri, name: String): File {
        // Reserved and path-separator characters become underscores, so the name cannot point
        // outside the outbox folder.
        val safe = fileNameOf(name, "file")
        val dir = File(context.cacheDir, "outbox").apply { mkdirs() }
        // The random UUID prefix stops two picks with the same name from overwriting each other,
        // e.g. "a.pdf" becomes "<uuid>_a.pdf".
        val out = File(dir, "${UUID.randomUUID()}_$safe")
        // If the resolver returns no stream, the copy is skipped and the returned File may not
        // exist on disk.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        }
        return out
    }

    /** Поставить серверный файл в DownloadManager (скачает во внешнюю папку Загрузки). */
    fun download(context: Context, url: String, name: String, mime: String?) {
        val abs = Api.absolute(url)
        val req = DownloadManager.Request(Uri.parse(abs)).apply {
            // The cookie is looked up for the same absolute URL that is queued, so it matches the
            // request target.
            val cookie = Api.cookieHeader(abs)
            // An empty cookie string adds no header at all.
            if (cookie.isNotEmpty()) addRequestHeader("Cookie", cookie)
            // A null or empty MIME type leaves the request type unset.
            if (!mime.isNullOrEmpty()) setMimeType(mime)
            setTitle(name)
            setDescription("СИР Мессенджер")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileNameOf(name, "file"),
            )
        }
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Exceptions from the cast or from enqueue reach the caller here, unlike in
        // saveToDownloads.
        dm.enqueue(req)
    }

    /** Сохранить вложение в «Загрузки» устройства; false, если поставить в очередь не удалось. */
    fun saveToDownloads(context: Context, attachment: Attachment): Boolean {
        // An attachment without a URL returns false before any request is built.
        val url = attachment.url ?: return false
        val abs = Api.absolute(url)
        val fileName = attachment.downloadName()

        // Any exception while building, casting or enqueuing becomes false instead of being
        // thrown.
        return runCatching {
            val req = DownloadManager.Request(Uri.parse(abs)).apply {
                val cookie = Api.cookieHeader(abs)
                if (cookie.isNotEmpty()) addRequestHeader("Cookie", cookie)
                // With no MIME type on the attachment, it is derived from kind, e.g. "voice" gives
                // "audio/mp4".
                setMimeType(attachment.mime ?: attachment.kind.mimeFor())
                setTitle(fileName)
                setDescription("СИР Мессенджер")
                allowScanningByMediaScanner()
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName,
                )
            }

            val dm =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            true
        }.getOrDefault(false)
    }

    private fun Attachment.downloadName(): String {
        // Media kinds get fixed names from id and extension, e.g. kind "voice" with id 7 gives
        // "voice_7.m4a".
        return when (kind) {
            "photo" -> "photo_${id}.jpg"
            "video" -> "video_${id}.mp4"
            "video_note" -> "circle_${id}.mp4"
            "voice" -> "voice_${id}.m4a"
            else -> {
                // Other kinds use the attachment name, or "file_<id>" when it is null, and the
                // same string is the fallback after cleaning.
                val raw = name ?: "file_$id"
                fileNameOf(raw, "file_$id")
            }
        }
    }

    private fun fileNameOf(raw: String, fallback: String): String {
        // Example: "a/b:c.txt" becomes "a_b_c.txt", and surrounding spaces are trimmed afterwards.
        val cleaned = raw
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .trim()
        // "." and ".." would name the folder itself or its parent, so they are replaced just like
        // blank names.
        return if (cleaned.isBlank() || cleaned == "." || cleaned == "..") fallback else cleaned
    }

    private fun String?.mimeFor(): String {
        // A null or unknown kind falls back to the generic binary type.
        return when (this) {
            "photo" -> "image/jpeg"
            "voice" -> "audio/mp4"
            "video" -> "video/mp4"
            "video_note" -> "video/mp4"
            else -> "application/octet-stream"
        }
    }
}
