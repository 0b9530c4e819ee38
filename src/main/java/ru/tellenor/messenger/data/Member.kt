/*
 * A member with a required Int id; every other field may be null.
 */
package ru.tellenor.messenger.data

data class Member(
    val id: Int,
    val name: String? = null,
    val username: String? = null,
    val position: String? = null,
    val role: String? = null,
)
