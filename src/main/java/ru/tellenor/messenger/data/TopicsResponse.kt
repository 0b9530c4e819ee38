/*
 * Wraps a list of topics; the list itself may be null.
 */
package ru.tellenor.messenger.data

data class TopicsResponse(val topics: List<Topic>? = null)
