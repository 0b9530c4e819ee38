package ru.tellenor.messenger.core

import android.view.View
import android.widget.ImageView
import ru.tellenor.messenger.data.Chat
import ru.tellenor.messenger.data.User
import ru.tellenor.messenger.net.Api

/** Загрузка аватарки. Нет URL — скрыть. */
fun ImageView.loadAvatar(url: String?) {
    // Null or blank hides the view and queues no request.
    if (!url.isNullOrBlank()) {
        // Set visibility back to VISIBLE because an earlier call on this view may have set GONE.
        visibility = View.VISIBLE
        coil.Coil.imageLoader(context).enqueue(
            coil.request.ImageRequest.Builder(context)
                .data(Api.absolute(url))
                .target(this)
                .crossfade(true)
                .build()
        )
    } else {
        visibility = View.GONE
    }
}

/** Аватар диалога: своя иконка (avatar_url) → собеседника (peer) → null. */
fun Chat.avatarUrl(): String? =
    avatar_url?.takeIf { it.isNotBlank() } ?: peer?.avatar?.takeIf { it.isNotBlank() }

/** Аватар пользователя: avatar, если не пустой, иначе null. */
fun User.avatarUrl(): String? = avatar?.takeIf { it.isNotBlank() }
