package ru.tellenor.messenger.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import ru.tellenor.messenger.core.isCancellation
import ru.tellenor.messenger.data.Outbox
import ru.tellenor.messenger.net.Api

/** Фоновая отправка очереди Outbox, как только появится сеть. */
object OutboxScheduler {
    private const val WORK_NAME = "outbox"

    /**
     * One unique chain. APPEND_OR_REPLACE queues a new run behind a running one, so a message
     * stored after that run read the queue is still sent.
     */
    fun schedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<OutboxWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}

/**
 * Sends the queued entries in order: uploads each entry's files, then posts the message with its
 * stored client_uuid (a repeat is answered as a duplicate, not a second message) and removes it.
 * The first failure bumps that entry's attempts and retries the whole run later.
 */
class OutboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        for (entry in Outbox.pending()) {
            try {
                val ids = entry.files.map { f ->
                    Api.upload(entry.chat_id, File(f.path), f.kind, f.mime, null, f.width, f.height, f.duration_ms, f.name)?.id
                        ?: throw IllegalStateException("Не удалось загрузить файл")
                }
                Api.sendMessage(entry.chat_id, entry.text, entry.client_uuid, entry.topic_id, entry.reply_to_id, entry.forward_of, ids)
                Outbox.remove(entry.id)
            } catch (e: Exception) {
                if (e.isCancellation()) throw e
                Outbox.bump(entry.id)
                return Result.retry()
            }
        }
        return Result.success()
    }
}
