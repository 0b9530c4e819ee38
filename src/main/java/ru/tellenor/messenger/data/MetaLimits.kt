/*
 * Holds three optional numeric limits; only the upload byte limit is Long.
 */
package ru.tellenor.messenger.data

data class MetaLimits(val max_message_chars: Int? = null, val max_attachments: Int? = null,
                      val max_upload_bytes: Long? = null)
