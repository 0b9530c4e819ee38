/*
 * Sets up process-wide state at launch: initializes Session, Outbox and Cache, prunes the cache by
 * the saved retention days, installs a global Coil loader on Api.client with animated-image
 * decoding, and applies the saved theme.
 */
package ru.tellenor.messenger

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import coil.Coil
import coil.ImageLoader
import coil.decode.ImageDecoderDecoder
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.Outbox
import ru.tellenor.messenger.net.Api

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        Outbox.init(this)
        Cache.init(this)
        Cache.prune(Session.cacheRetentionDays)
        val loader = ImageLoader.Builder(this)
            .okHttpClient(Api.client)
            .crossfade(true)
            .components {
                add(ImageDecoderDecoder.Factory())
            }.build()
        Coil.setImageLoader(loader)
        // Only "light" turns night mode off; "dark", the default, and any other value turn it on.
        val nightMode = if (Session.theme == "light") AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }
}
