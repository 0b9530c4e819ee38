/*
 * Sends a bundled sticker: its asset is copied into a timestamp-named cache file off the main
 * thread, then uploaded as an auto-sent photo.
 */
package ru.tellenor.messenger.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendStickerTask(private val item: StickerSheet.AssetItem, private val activity: ChatActivity) {
    suspend fun run() {
        val ext = if (item.gif) "gif" else "png"
        val mime = if (item.gif) "image/gif" else "image/png"
        val f = File(activity.cacheDir, "sticker_${System.currentTimeMillis()}.$ext")
        // withContext suspends until the copy finishes, so the upload reads a complete file.
        withContext(Dispatchers.IO) { StickerAssetCopier(activity, item, f).copy() }
        activity.uploadFile(f, kind = "photo", mime = mime, displayName = "sticker_${item.path.substringAfterLast('/')}", autoSend = true)
    }
}
