/*
 * Wraps a single Topic, which defaults to null when not given.
 */
package ru.tellenor.messenger.data

data class TopicResponse(val topic: Topic? = null)
