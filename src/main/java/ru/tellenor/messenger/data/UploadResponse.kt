/*
 * Wraps one Attachment, which defaults to null when not given.
 */
package ru.tellenor.messenger.data

data class UploadResponse(val attachment: Attachment? = null)
