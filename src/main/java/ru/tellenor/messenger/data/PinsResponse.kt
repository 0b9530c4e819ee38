/*
 * Wraps a list of pinned messages, which stays null when absent.
 */
package ru.tellenor.messenger.data

data class PinsResponse(val pins: List<Message>? = null)
