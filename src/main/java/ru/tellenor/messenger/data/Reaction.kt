/*
 * Summarises one emoji reaction with its count, a me flag and users; every field is nullable.
 */
package ru.tellenor.messenger.data

data class Reaction(
    val emoji: String? = null,
    val count: Int? = null,
    val me: Boolean? = null,
    val users: List<String>? = null,
)
