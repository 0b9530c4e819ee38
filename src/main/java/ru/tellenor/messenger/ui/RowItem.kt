/*
 * One row for RowAdapter: only title is required, and the other fields default to empty or null.
 */
package ru.tellenor.messenger.ui

data class RowItem(
    val title: String,
    val subtitle: String = "",
    val extra: String = "",
    val avatar: String? = null,
    val click: (() -> Unit)? = null,
)
