/*
 * Keeps HTTP cookies across runs by storing them in Session as a JSON array of Rec records. Each
 * response's cookies are merged into the stored list and written back. Each request reloads the
 * whole list, keeps the unexpired records whose host and path match, and rebuilds okhttp Cookie
 * objects from them.
 */
package ru.tellenor.messenger.net

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import ru.tellenor.messenger.core.Json
import ru.tellenor.messenger.core.Session

/**
 * okhttp CookieJar, хранящий cookie между запусками через Session.
 * Поиск по хосту; домен/путь/expiry уважаются.
 */
class PersistentCookieJar : CookieJar {

    data class Rec(
        val name: String, val value: String, val expiresAt: Long,
        val domain: String, val path: String, val secure: Boolean,
        val httpOnly: Boolean, val hostOnly: Boolean,
    )

    /**
     * Missing or unreadable stored JSON gives an empty list instead of an error.
     */
    private fun load(): MutableList<Rec> {
        val raw = Session.cookies()
        return runCatching { Json.gson.fromJson(raw, Array<Rec>::class.java)?.toMutableList() }.getOrNull()
            ?: mutableListOf()
    }

    private fun save(recs: List<Rec>) = Session.saveCookies(Json.gson.toJson(recs))

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val recs = load()
        for (c in cookies) {
            // A stored record with the same name, domain and path is replaced, so a repeated
            // Set-Cookie updates its value and expiry.
            recs.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
            recs.add(Rec(c.name, c.value, c.expiresAt, c.domain, c.path, c.secure, c.httpOnly, c.hostOnly))
        }
        save(recs)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // A record is sent only while its expiresAt, in epoch milliseconds, is later than now and
        // the request path starts with its path.
        val recs = load().filter { r ->
            r.expiresAt > now &&
                // A host-only cookie goes to its host alone, a domain cookie also to its subdomains.
                r.domain.removePrefix(".").let { d -> url.host.equals(d, true) || !r.hostOnly && url.host.endsWith(".$d", true) } &&
                url.encodedPath.startsWith(r.path)
        }
        // Records that the builder rejects are dropped and do not fail the request.
        return recs.mapNotNull { r ->
            runCatching {
                Cookie.Builder().name(r.name).value(r.value).path(r.path).expiresAt(r.expiresAt).also {
                    if (r.hostOnly) it.hostOnlyDomain(r.domain) else it.domain(r.domain)
                    if (r.secure) it.secure()
                    if (r.httpOnly) it.httpOnly()
                }.build()
            }.getOrNull()
        }
    }

    fun clear() = save(emptyList())
}
