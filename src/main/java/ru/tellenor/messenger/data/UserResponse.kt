/*
 * Wraps a single optional user, which is null unless supplied.
 */
package ru.tellenor.messenger.data

data class UserResponse(val user: User? = null)
