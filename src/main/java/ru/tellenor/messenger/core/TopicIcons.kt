/*
 * Maps topic keys or their emoji forms to drawable resources and Russian labels, with generic
 * fallbacks for unknown values.
 */
package ru.tellenor.messenger.core

import ru.tellenor.messenger.R

/** Иконки тем: ключ (anchor/folder/…) или emoji → ресурс. */
object TopicIcons {
    val keys = listOf("folder", "anchor", "bolt", "tool", "ship", "settings", "pin", "check")

    /**
     * Only text keys get a specific label; emoji and unknown keys get "Тема".
     */
    fun label(key: String) = when (key) {
        "anchor" -> "Якорь"; "folder" -> "Папка"; "bolt" -> "Молния"; "tool" -> "Инструмент"
        "ship" -> "Судно"; "pin" -> "Закреп"; "settings" -> "Настройки"; "check" -> "Готово"
        else -> "Тема"
    }

    /**
     * Each resource accepts either the text key or one escaped emoji; null and anything else give
     * ic_topic.
     */
    fun res(key: String?): Int = when (key) {
        "anchor", "\u2693" -> R.drawable.ic_anchor
        "folder", "\uD83D\uDCC1" -> R.drawable.ic_folder
        "bolt", "\u26A1" -> R.drawable.ic_bolt
        "ship", "\uD83D\uDEA2" -> R.drawable.ic_ship
        "tool", "\uD83D\uDEE0" -> R.drawable.ic_tool
        "pin", "\uD83D\uDCCC" -> R.drawable.ic_pin
        "settings", "\u2699" -> R.drawable.ic_settings
        "check", "\u2705" -> R.drawable.ic_check
        else -> R.drawable.ic_topic
    }
}
