/*
 * Carries the user and csrf values. Either may be null.
 */
package ru.tellenor.messenger.data

data class LoginResponse(
    val user: User? = null,
    val csrf: String? = null,
)
