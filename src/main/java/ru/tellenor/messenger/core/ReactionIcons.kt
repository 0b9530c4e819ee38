/*
 * Maps reaction emoji to drawable resources, with ic_smile for anything unmatched.
 */
package ru.tellenor.messenger.core

import ru.tellenor.messenger.R

/** emoji реакции → иконка-ресурс вместо текста. */
object ReactionIcons {
    val items = listOf(
        "👍" to R.drawable.ic_thumb_up,
        "❤️" to R.drawable.ic_heart,
        "🔥" to R.drawable.ic_fire,
        "✅" to R.drawable.ic_check_circle,
        "⭐" to R.drawable.ic_star,
        "😀" to R.drawable.ic_smile,
    )

    fun iconFor(emoji: String?): Int =
        items.firstOrNull { it.first.replace("\uFE0F", "") == emoji?.replace("\uFE0F", "") }?.second
            ?: R.drawable.ic_smile
}
