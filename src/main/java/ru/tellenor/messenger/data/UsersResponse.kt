/*
 * Wraps an optional user list that defaults to null, not empty.
 */
package ru.tellenor.messenger.data

data class UsersResponse(val users: List<User>? = null)
