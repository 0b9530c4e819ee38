/*
 * Summarizes a message in seven nullable fields, each defaulting to null when not given.
 */
package ru.tellenor.messenger.data

data class LastMessage(
    val id: Int? = null,
    val body: String? = null,
    val kind: String? = null,
    val created_at: String? = null,
    val sender_name: String? = null,
    val sender_id: Int? = null,
    val status: String? = null,
)
