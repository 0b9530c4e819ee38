package ru.tellenor.messenger.net

import java.io.IOException

/**
 * Ошибка HTTP-ответа с телом `{error, code}`. [status] — HTTP-код ответа,
 * [code] — код ошибки из тела ответа.
 */
class ApiException(message: String, val status: Int = 0, val code: String? = null) : IOException(message)
