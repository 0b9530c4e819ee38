/*
 * Session state: authenticated flag, current user and CSRF token, all optional.
 */
package ru.tellenor.messenger.data

data class SessionResponse(
    val authenticated: Boolean? = null,
    val user: User? = null,
    val csrf: String? = null,
)
