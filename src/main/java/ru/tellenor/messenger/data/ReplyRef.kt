/*
 * Refers to a replied-to message by id, with its body, kind and sender name, all nullable.
 */
package ru.tellenor.messenger.data

data class ReplyRef(
    val id: Int? = null,
    val body: String? = null,
    val kind: String? = null,
    val sender_name: String? = null,
)
