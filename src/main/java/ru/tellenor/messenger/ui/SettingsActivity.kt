/*
 * Builds the settings screen, which loads the current user, the MAX bridge status, the server
 * version and the cache size on lifecycleScope right after the binding is inflated. Each action
 * calls Api inside runCatching, reports the outcome with a toast and then refreshes only the views
 * it affects. Session holds the stored user, theme and cache retention that other screens read. If
 * a loader fails, its error is swallowed and those views keep their layout defaults, while actions
 * toast the exception message.
 */
package ru.tellenor.messenger.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.tellenor.messenger.BuildConfig
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.core.avatarUrl
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.loadAvatar
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.Cache
import ru.tellenor.messenger.data.MaxStatus
import ru.tellenor.messenger.databinding.ActivitySettingsBinding
import ru.tellenor.messenger.media.ImageCompress
import ru.tellenor.messenger.net.Api

/**
 * Настройки пользователя: профиль, тема, смена пароля, MAX-мост, кэш, выход.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate, before any listener or loader can touch it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySettingsBinding

    /** Выбор фото профиля из галереи: загрузка через Api.uploadAvatar(). */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAvatar(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        // Тема
        binding.swDark.bindTheme()

        // Профиль - сохранение
        binding.btnSaveProfile.setOnClickListener { saveProfile() }

        // Смена пароля
        binding.btnChangePassword.setOnClickListener { changePasswordDialog() }

        // MAX-мост
        binding.btnMaxConnect.setOnClickListener { requestMaxCode() }
        binding.btnMaxUnlink.setOnClickListener { confirmUnlink() }

        // Скачать клиент (ссылка открывается через ACTION_VIEW)
        binding.btnDownload.setOnClickListener {
            // runCatching absorbs the exception thrown when no installed app can open the URL, so
            // the tap then silently does nothing.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Api.base()}/download")))
            }
        }

        // Очистка кэша (сообщения + картинки Coil)
        binding.btnClearCache.setOnClickListener { clearCache() }

        // Выход
        binding.btnLogout.setOnClickListener { logoutFromServer() }

        // Фото профиля: тап по аватару - выбор из галереи и загрузка на сервер.
        binding.tvAvatar.setOnClickListener { pickAvatar.launch("image/*") }
        // Both views open the picker because loadMe and uploadAvatar hide the initials whenever a
        // photo URL exists, so whichever one is on screen must react.
        binding.ivAvatar.setOnClickListener { pickAvatar.launch("image/*") }

        // The four loaders each start their own coroutine and may finish in any order; each writes
        // to a separate set of views, so the order does not matter.
        loadMe()
        loadMax()
        loadVersion()
        setupCache()
    }

    private fun loadMe() {
        lifecycleScope.launch {
            // A failed request or a response without a user leaves the screen unfilled, and
            // nothing retries it.
            runCatching { Api.me().user }.getOrNull()?.let { u ->
                Session.saveUser(u)
                binding.tvAvatar.text = initials(u.name)
                val au = u.avatarUrl()
                // With no avatar URL, the initials are shown and the image is hidden. With a URL,
                // only the initials are hidden, and showing the image is left to loadAvatar.
                if (au != null) {
                    binding.tvAvatar.visibility = View.GONE
                    binding.ivAvatar.loadAvatar(au)
                } else {
                    binding.tvAvatar.visibility = View.VISIBLE
                    binding.ivAvatar.visibility = View.GONE
                }
                // Falls back from name to username to empty: name null and username "ivan" gives
                // "ivan" and "@ivan", and if both are null you get "" and a bare "@".
                binding.tvName.text = u.name ?: u.username ?: ""
                binding.tvUsername.text = "@" + (u.username ?: "")
                binding.etName.setText(u.name ?: "")
                binding.etPosition.setText(u.position ?: "")
                binding.etPhone.setText(u.phone ?: "")
                binding.etEmail.setText(u.email ?: "")
            }
        }
    }

    private fun saveProfile() {
        // Trimming makes a name of only spaces count as empty. The other fields are trimmed as
        // well but may be sent empty.
        val name = binding.etName.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            toast("Укажите ФИО"); return
        }
        // Set before launching so the save button is already disabled against a second tap while
        // the request runs.
        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                Api.updateProfile(
                    name,
                    binding.etPosition.text?.toString()?.trim().orEmpty(),
                    binding.etPhone.text?.toString()?.trim().orEmpty(),
                    binding.etEmail.text?.toString()?.trim().orEmpty()
                )
            }.onSuccess { r ->
                r.user?.let {
                    Session.saveUser(it)
                    binding.tvAvatar.text = initials(it.name)
                    binding.tvName.text = it.name ?: ""
                }
                toast("Профиль сохранён")
            }.onFailure { toast(it.message) }
            // Reached after either branch, because runCatching has already caught the failure.
            setBusy(false)
        }
    }

    /** Загрузка фото профиля на сервер через Api.uploadAvatar. */
    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            val compressed = ImageCompress.fromUri(this@SettingsActivity, uri)
            // The image is compressed before setBusy, so an unreadable image returns without ever
            // showing progress.
            if (compressed == null) {
                toast("Не удалось прочитать изображение"); return@launch
            }
            setBusy(true)
            runCatching { Api.uploadAvatar(null, compressed.file) }
                .onSuccess { r ->
                    val url = r.avatar
                    // A success with a blank URL updates nothing and shows no toast.
                    if (!url.isNullOrBlank()) {
                        binding.tvAvatar.visibility = View.GONE
                        binding.ivAvatar.loadAvatar(url)
                        // Only the avatar field of the stored user is replaced. If no user is
                        // stored yet, nothing is saved.
                        Session.user()?.let { Session.saveUser(it.copy(avatar = url)) }
                        toast("Фото профиля обновлено")
                    }
                }
                .onFailure { toast(it.message) }
            setBusy(false)
        }
    }

    private fun changePasswordDialog() {
        SheetMenu.password(this) { current, newPwd, repeat ->
                if (newPwd != repeat) { toast("Пароли не совпадают"); return@password }
                if (newPwd.length < 12) {
                    toast("Пароль должен быть не короче 12 символов"); return@password
                }
                setBusy(true)
                lifecycleScope.launch {
                    runCatching { Api.changePassword(current, newPwd) }
                        .onSuccess { toast("Пароль изменён") }
                        .onFailure { toast(it.message) }
                    setBusy(false)
                }
            }
    }

    // ── MAX-мост (привязка аккаунта) ─────────────────────────────────────────

    private fun loadMax() {
        lifecycleScope.launch {
            runCatching { Api.maxStatus() }.getOrNull()?.let { applyMax(it) }
        }
    }

    private fun applyMax(s: MaxStatus) {
        when {
            // Order matters: configured false or null wins over everything, linked is read only
            // when configured is true, and linked false or null falls to the last branch.
            s.configured != true -> {
                binding.tvMaxStatus.text = "Мост MAX не настроен на сервере"
                binding.btnMaxConnect.visibility = View.GONE
                binding.btnMaxUnlink.visibility = View.GONE
            }
            s.linked == true -> {
                // A missing account id still reports a connected account, with nothing after the
                // colon.
                val acc = s.account?.max_user_id ?: ""
                binding.tvMaxStatus.text = "Подключён аккаунт MAX: $acc"
                binding.btnMaxConnect.visibility = View.GONE
                binding.btnMaxUnlink.visibility = View.VISIBLE
            }
            else -> {
                binding.tvMaxStatus.text = "Аккаунт MAX не привязан"
                binding.btnMaxConnect.visibility = View.VISIBLE
                binding.btnMaxUnlink.visibility = View.GONE
            }
        }
    }

    private fun requestMaxCode() {
        lifecycleScope.launch {
            runCatching { Api.maxLinkCode() }
                .onSuccess { r ->
                    val code = r.code ?: return@onSuccess
                    // Used when the server omits the lifetime, so the text then says 10 minutes.
                    val ttl = r.ttl_minutes ?: 10
                    SheetMenu.info(this@SettingsActivity, "Подключение MAX",
                        "Отправьте боту MAX команду:\n/link $code\n\nКод действует $ttl минут.")
                }
                .onFailure { toast(it.message) }
        }
    }

    private fun confirmUnlink() {
        SheetMenu.confirm(
            this,
            "Отключить MAX",
            "Отвязать аккаунт MAX?",
            "Отвязать"
        ) {
            lifecycleScope.launch {
                runCatching { Api.maxUnlink() }
                    .onSuccess {
                        toast("MAX отвязан")
                        // The status is reloaded from the server instead of setting the buttons
                        // locally, so the views match what the server reports.
                        loadMax()
                    }
                    .onFailure { toast(it.message) }
            }
        }
    }

    // ── Версия сервера ────────────────────────────────────────────────────────

    private fun loadVersion() {
        // The client version is shown at once. The server part is appended only if meta succeeds,
        // and a null server version leaves "сервер " with nothing after it.
        binding.tvVersion.text = "Клиент ${BuildConfig.VERSION_NAME}"
        lifecycleScope.launch {
            runCatching { Api.meta() }.getOrNull()?.let { m ->
                binding.tvVersion.text = "Клиент ${BuildConfig.VERSION_NAME}  ·  сервер ${m.version ?: ""}"
            }
        }
    }

    // ── Очистка кэша ──────────────────────────────────────────────────────────

    /** Очистка локального кэша сообщений и кэша картинок Coil (память и диск). */
    private fun clearCache() {
        SheetMenu.confirm(
            this,
            "Очистка кэша",
            "Очистить кэш сообщений и изображений? Очередь неотправленного сохранится.",
            "Очистить",
            false
        ) {
            lifecycleScope.launch {
                // Локальный кэш сообщений.
                withContext(Dispatchers.IO) { Cache.clear() }
                // Coil: оперативный и дисковый кэш картинок.
                Coil.imageLoader(this@SettingsActivity).memoryCache?.clear()
                Coil.imageLoader(this@SettingsActivity).diskCache?.clear()
                // Called after both caches are cleared, so the displayed size reflects the emptied
                // state.
                loadCacheSize()
                toast("Кэш очищен")
            }
        }
    }

    private fun setupCache() {
        // The stored days map to a button, with 0 meaning keep everything; any other value, such
        // as 14, selects the 7-day button without rewriting Session until the user picks one.
        val initial = when (Session.cacheRetentionDays) {
            3 -> R.id.btnRet3
            30 -> R.id.btnRet30
            0 -> R.id.btnRetAll
            else -> R.id.btnRet7
        }
        // The saved choice is checked before the listener is attached, so restoring it does not
        // prune the cache.
        binding.retentionGroup.check(initial)
        binding.retentionGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val days = when (checkedId) {
                R.id.btnRet3 -> 3
                R.id.btnRet30 -> 30
                R.id.btnRetAll -> 0
                else -> 7
            }
            Session.cacheRetentionDays = days
            // Pruning uses the new retention right away, so the size refresh afterward shows its
            // effect.
            Cache.prune(days)
            loadCacheSize()
        }
        loadCacheSize()
    }

    private fun loadCacheSize() {
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                Cache.databaseBytes() + (Coil.imageLoader(this@SettingsActivity).diskCache?.size ?: 0L)
            }
            // Converts bytes to MiB: 5,242,880 bytes gives 5.0. format uses the default locale, so
            // the decimal separator may be a comma.
            val mb = bytes / (1024.0 * 1024.0)
            binding.tvCacheSize.text = "Размер кэша: %.1f МБ".format(mb)
        }
    }

    private fun logoutFromServer() {
        lifecycleScope.launch {
            // A failed server logout is ignored; local auth and cookies are still cleared, and the
            // task is cleared, so Back from the login screen cannot return to settings.
            runCatching { Api.logout() }
            logout()
        }
    }

    /**
     * Only the profile save button is disabled. Other actions stay clickable while the progress
     * bar is visible.
     */
    private fun setBusy(busy: Boolean) {
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnSaveProfile.isEnabled = !busy
    }
}

/** The theme switch, here and in MainActivity's drawer: any change is stored and applied app-wide. */
internal fun CompoundButton.bindTheme() {
    // The checked state is set before the listener is attached, so the initial state does not
    // trigger a write. Any stored theme other than "dark" shows the switch off.
    isChecked = Session.theme == "dark"
    setOnCheckedChangeListener { _, checked ->
        val t = if (checked) "dark" else "light"
        // Skips work when the switch already matches the stored theme, so setDefaultNightMode is
        // not called again for an unchanged value.
        if (t == Session.theme) return@setOnCheckedChangeListener
        Session.theme = t
        // The night mode applies app-wide, and AppCompat recreates running activities when the
        // mode actually changes.
        AppCompatDelegate.setDefaultNightMode(
            if (checked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
