package ru.tellenor.messenger.ui

import java.io.File
import java.io.FileOutputStream

internal class StickerAssetCopier(private val activity: ChatActivity, private val item: StickerSheet.AssetItem, private val file: File) {
    /** Copy the bundled asset to [file] — blocking I/O, run off the caller's thread. */
    fun copy(): Long {
        // Both streams are closed even if the copy throws; returns the number of bytes copied.
        activity.assets.open(item.path).use { input ->
            FileOutputStream(file).use { out -> return input.copyTo(out) }
        }
    }
}
