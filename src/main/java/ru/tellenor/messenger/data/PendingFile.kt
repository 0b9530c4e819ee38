/*
 * Describes an attached file by path, name, MIME type and kind, with optional width, height and
 * duration.
 */
package ru.tellenor.messenger.data

data class PendingFile(
    val path: String, val name: String, val mime: String, val kind: String,
    val width: Int? = null, val height: Int? = null, val duration_ms: Int? = null,
)
