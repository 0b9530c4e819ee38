/*
 * Keeps login state and settings in one SharedPreferences instance chosen by init, which must run
 * before any other member is used because prefs is lateinit. Each property reads and writes a
 * single key with a default, the user is stored as Gson JSON, and clearAuth removes the login keys
 * while keeping the server, theme and cache settings.
 */
package ru.tellenor.messenger.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ru.tellenor.messenger.data.User

/**
 * Сессия: URL сервера, CSRF, тема, последний event_id, пользователь и cookies —
 * в EncryptedSharedPreferences (если Keystore недоступен — в обычных).
 */
object Session {
    private lateinit var prefs: SharedPreferences
    const val DEFAULT_SERVER = "https://chat-server.example"

    fun init(context: Context) {
        // The encrypted file and the fallback file have different names, so values written to one
        // are not visible through the other.
        prefs = try {
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context, "sir_session", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Keystore недоступен — работаем без шифрования, а не падаем
            context.getSharedPreferences("sir_session_fallback", Context.MODE_PRIVATE)
        }
    }

    var serverUrl: String
        get() = prefs.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) = prefs.edit().putString("server", v.trim().trimEnd('/')).apply()

    var csrf: String
        get() = prefs.getString("csrf", "") ?: ""
        set(v) { prefs.edit().putString("csrf", v).apply() }

    var theme: String
        get() = prefs.getString("theme", "dark") ?: "dark"   // dark | light
        set(v) { prefs.edit().putString("theme", v).apply() }

    var lastEventId: Long
        get() = prefs.getLong("last_event_id", 0L)
        set(v) { prefs.edit().putLong("last_event_id", v).apply() }

    /**
     * App reads this at startup to prune the cache; it defaults to 7.
     */
    var cacheRetentionDays: Int
        get() = prefs.getInt("cache_retention_days", 7)
        set(v) { prefs.edit().putInt("cache_retention_days", v).apply() }

    private var userJson: String?
        get() = prefs.getString("user", null)
        set(v) { prefs.edit().putString("user", v).apply() }

    /**
     * Unparseable JSON yields null instead of throwing.
     */
    fun user(): User? = userJson?.let { runCatching { Json.gson.fromJson(it, User::class.java) }.getOrNull() }
    fun saveUser(u: User) { userJson = Json.gson.toJson(u) }

    /** Cookies сессии в JSON, сохраняются между перезапусками процесса. */
    fun cookies(): String = prefs.getString("cookies", "[]") ?: "[]"
    fun saveCookies(json: String) { prefs.edit().putString("cookies", json).apply() }

    fun clearAuth() {
        // After this, lastEventId reads back its default of 0.
        prefs.edit().remove("csrf").remove("user").remove("cookies").remove("last_event_id").apply()
    }
}
