package ru.tellenor.messenger.ui

/**
 * One row of the topics list. The general row has a null id and general = true; icon is a
 * TopicIcons key or emoji, empty for none.
 */
data class TopicRow(
    val id: Int?,
    val title: String,
    val preview: String,
    val time: String,
    val unread: Int,
    val general: Boolean = false,
    val icon: String = "",
)
