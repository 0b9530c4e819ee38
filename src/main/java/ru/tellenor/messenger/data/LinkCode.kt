/*
 * Pairs a code with its ttl_minutes. Both may be null.
 */
package ru.tellenor.messenger.data

data class LinkCode(
    val code: String? = null,
    val ttl_minutes: Int? = null,
)
