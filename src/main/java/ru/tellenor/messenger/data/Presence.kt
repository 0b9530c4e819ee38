/*
 * Records an online flag and a last-seen time, either of which may be null.
 */
package ru.tellenor.messenger.data

data class Presence(val online: Boolean? = null, val last_seen_at: String? = null)
