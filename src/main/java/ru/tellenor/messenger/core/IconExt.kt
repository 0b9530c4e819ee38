/*
 * Extension helpers that put images into an ImageView: setIcon shows a tinted drawable resource,
 * and loadAttachment picks a Coil source from the form of the string, either a remote URL, a local
 * file or a server path resolved by Api.absolute.
 */
package ru.tellenor.messenger.core

import android.widget.ImageView
import ru.tellenor.messenger.R
import ru.tellenor.messenger.net.Api

/** Иконка из ресурсов: цвет задаём через tint. */
fun ImageView.setIcon(res: Int, tintColorRes: Int = R.color.text) {
    setImageResource(res)
    imageTintList = android.content.res.ColorStateList.valueOf(context.getColor(tintColorRes))
    scaleType = ImageView.ScaleType.CENTER_INSIDE
}

/**
 * Вложение: полный URL, file:-URI, путь к файлу на устройстве
 * (если файла нет — путь на сервере) либо относительный путь на сервере.
 */
fun ImageView.loadAttachment(url: String?) {
    when {
        // Null or empty clears the view instead of leaving a previous image in place.
        url.isNullOrEmpty() -> setImageDrawable(null)
        url.startsWith("http://") || url.startsWith("https://") ->
            coil.Coil.imageLoader(context).enqueue(
                coil.request.ImageRequest.Builder(context).data(url).target(this).build()
            )
        url.startsWith("file:") -> {
            // A file: URI with no path part yields null, and the image is cleared.
            val f = android.net.Uri.parse(url).path?.let { java.io.File(it) }
            if (f != null) coil.Coil.imageLoader(context).enqueue(
                coil.request.ImageRequest.Builder(context).data(f).target(this).build()
            ) else setImageDrawable(null)
        }
        // An absolute path is tried as a local file first; if no file is there, e.g.
        // "/uploads/a.jpg", the same string goes to Api.absolute as a server path.
        url.startsWith("/") -> {
            val onDisk = java.io.File(url)
            if (onDisk.isFile) coil.Coil.imageLoader(context).enqueue(
                coil.request.ImageRequest.Builder(context).data(onDisk).target(this).build()
            ) else coil.Coil.imageLoader(context).enqueue(
                coil.request.ImageRequest.Builder(context).data(Api.absolute(url)).target(this).build()
            )
        }
        else -> coil.Coil.imageLoader(context).enqueue(
            coil.request.ImageRequest.Builder(context).data(Api.absolute(url)).target(this).build()
        )
    }
}
