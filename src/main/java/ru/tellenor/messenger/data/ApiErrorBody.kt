/*
 * Error payload with an optional message and code, both nullable.
 */
package ru.tellenor.messenger.data

data class ApiErrorBody(val error: String? = null, val code: String? = null)
