package ru.tellenor.messenger.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сжатие фото перед отправкой: JPEG не больше [MAX_SIDE] по длинной стороне (с поворотом по EXIF)
 * и миниатюра не больше [THUMB_SIDE], оба в кэше (cacheDir/outbox).
 */
object ImageCompress {
    /** The compressed JPEG with its pixel size, and its thumbnail. */
    data class Result(val file: File, val width: Int, val height: Int, val thumb: File)

    private const val MAX_SIDE = 2560
    private const val THUMB_SIDE = 320

    /** Null when the file is not a readable image. */
    suspend fun fromFile(context: Context, file: File): Result? =
        withContext(Dispatchers.IO) { runCatching { compress(context) { FileInputStream(file) } }.getOrNull() }

    /** Null when the uri gives no stream or no readable image. */
    suspend fun fromUri(context: Context, uri: Uri): Result? =
        withContext(Dispatchers.IO) { runCatching { compress(context) { context.contentResolver.openInputStream(uri) } }.getOrNull() }

    private fun compress(context: Context, open: () -> InputStream?): Result? {
        // First pass reads only the size, to pick a power-of-two sample that keeps the long side
        // at or above MAX_SIDE.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (longest / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = (open() ?: return null).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val rotation = open()?.use { ExifInterface(it).rotationDegrees } ?: 0
        val bitmap = scale(decoded, MAX_SIDE, rotation)
        val dir = File(context.cacheDir, "outbox").apply { mkdirs() }
        val name = UUID.randomUUID().toString()
        val file = File(dir, "$name.jpg").also { write(bitmap, it, 85) }
        val thumb = File(dir, "${name}_thumb.jpg").also { write(scale(bitmap, THUMB_SIDE, 0), it, 70) }
        return Result(file, bitmap.width, bitmap.height, thumb)
    }

    /** Shrinks so the long side is at most [side] (never enlarges) and turns by [rotation] degrees. */
    private fun scale(src: Bitmap, side: Int, rotation: Int): Bitmap {
        val f = minOf(1f, side.toFloat() / maxOf(src.width, src.height))
        if (f == 1f && rotation == 0) return src
        val m = Matrix().apply { postScale(f, f); postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    private fun write(bitmap: Bitmap, file: File, quality: Int) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
