/*
 * Groups search hits, matched users and the query string; all fields nullable.
 */
package ru.tellenor.messenger.data

data class SearchResponse(
    val results: List<SearchHit>? = null,
    val users: List<User>? = null,
    val q: String? = null,
)
