/*
 * Wraps the gallery items. The list may be null as well as empty.
 */
package ru.tellenor.messenger.data

data class GalleryResponse(
    val items: List<GalleryItem>? = null,
)
