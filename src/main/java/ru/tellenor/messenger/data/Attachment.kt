/*
 * Attachment metadata keyed by id; every other field may be absent and defaults to null.
 */
package ru.tellenor.messenger.data

data class Attachment(
    val id: Int, val kind: String? = null, val name: String? = null, val mime: String? = null,
    val size: Long? = null, val width: Int? = null, val height: Int? = null,
    val duration_ms: Int? = null, val is_original: Int? = null, val url: String? = null, val thumb_url: String? = null
)
