/*
 * Immutable user record: only id is required, and every other field is nullable and defaults to
 * null.
 */
package ru.tellenor.messenger.data

data class User(
    val id: Int,
    val name: String? = null,
    val username: String? = null,
    val position: String? = null,
    val department: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val online: Boolean? = null,
    val last_seen_at: String? = null,
)
