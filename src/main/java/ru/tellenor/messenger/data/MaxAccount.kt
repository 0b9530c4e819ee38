/*
 * Holds a single max_user_id string, which may be null.
 */
package ru.tellenor.messenger.data

data class MaxAccount(
    val max_user_id: String? = null,
)
