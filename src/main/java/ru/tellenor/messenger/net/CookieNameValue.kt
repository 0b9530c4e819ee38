/*
 * Renders a cookie as its name, an equals sign, then its value.
 */
package ru.tellenor.messenger.net

import okhttp3.Cookie

internal fun cookieNameValue(cookie: Cookie): CharSequence = "${cookie.name}=${cookie.value}"
