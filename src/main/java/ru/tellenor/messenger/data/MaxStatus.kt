/*
 * Holds a status snapshot whose fields all default to null, so absent values stay null.
 */
package ru.tellenor.messenger.data

data class MaxStatus(
    val configured: Boolean? = null,
    val linked: Boolean? = null,
    val account: MaxAccount? = null,
    val route: String? = null,
    val bot_username: String? = null,
)
