/*
 * Login screen where the user picks or types a server address, enters credentials and signs in,
 * then moves on to the main screen. onCreate connects the server field to a fixed list of
 * label-to-URL pairs, shows the saved server and, if a saved user and CSRF token exist, tries to
 * restore the session in the background. Each network call runs in lifecycleScope. The meta lookup
 * fills a status line, while login sets a busy state around its call and shows errors in place.
 * Both a restored session and a successful login end in openMain.
 */
package ru.tellenor.messenger.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.tellenor.messenger.core.Session
import ru.tellenor.messenger.core.applyEdge
import ru.tellenor.messenger.databinding.ActivityLoginBinding
import ru.tellenor.messenger.net.Api

/** Вход: адрес сервера (автодополнение), логин, пароль. */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    /**
     * Each pair is a dropdown label and the URL it stands for. The labels are shown and typed, and
     * the URLs are what get used.
     */
    private val serverOptions = listOf(
        "Основной (https://chat.example)" to "https://chat.example",
        "Локальный (http://192.168.0.2:5001)" to "http://192.168.0.2:5001",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdge(binding.root)

        // автодополнение адреса сервера
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            serverOptions.map { it.first },
        )
        binding.etServer.setAdapter(adapter)
        val current = serverOptions.firstOrNull { it.second == Session.serverUrl }
        // Shows the label when the saved URL matches an option, and otherwise the raw URL. Passing
        // false keeps the dropdown from opening on this programmatic text.
        binding.etServer.setText(current?.first ?: Session.serverUrl, false)
        // pos counts within the dropdown's filtered list, so the option is found by its label.
        binding.etServer.setOnItemClickListener { _, _, pos, _ ->
            Session.serverUrl = serverOptions.first { it.first == adapter.getItem(pos) }.second
            // Reloads the status line so it describes the server just chosen.
            loadMeta()
        }

        binding.btnLogin.setOnClickListener { login() }

        // есть сохранённая сессия — попробуем восстановить
        if (Session.user() != null && Session.csrf.isNotEmpty()) {
            // Runs alongside the loadMeta below. Neither call waits for the other.
            restoreSession()
        }
        loadMeta()
    }

    private fun loadMeta() {
        lifecycleScope.launch {
            // The status line shows Session.serverUrl, so it reflects the stored server rather
            // than the text currently typed in the field.
            runCatching { Api.meta() }.onSuccess { m ->
                binding.tvMeta.text = buildString {
                    append("Сервер: ").append(Session.serverUrl)
                    m.version?.let { append("  ·  версия ").append(it) }
                }
            }.onFailure {
                binding.tvMeta.text = "Сервер недоступен — проверьте адрес"
            }
        }
    }

    private fun restoreSession() {
        lifecycleScope.launch {
            // A failed request counts the same as "not authenticated", so the user simply stays on
            // the form.
            val s = runCatching { Api.session() }.getOrNull()
            if (s?.authenticated == true) {
                s.csrf?.let { Session.csrf = it }
                s.user?.let { Session.saveUser(it) }
                openMain()
            }
        }
    }

    private fun login() {
        val raw = binding.etServer.text?.toString()?.trim().orEmpty()
        // A typed label maps to its URL, and any other text is taken as a URL as it is.
        val server = serverOptions.firstOrNull { it.first == raw }?.second ?: raw
        val login = binding.etLogin.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()

        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            showError("Адрес сервера должен начинаться с http:// или https://")
            return
        }
        if (login.isEmpty() || password.isEmpty()) {
            showError("Введите логин и пароль")
            return
        }

        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                Api.login(server, login, password, binding.cbRemember.isChecked)
            }.onSuccess {
                openMain()
            }.onFailure {
                showError(it.message ?: "Не удалось войти")
            }
            // Runs after both success and failure, so the button becomes enabled again even when
            // the login call throws.
            setBusy(false)
        }
    }

    private fun setBusy(busy: Boolean) {
        binding.progress.isVisible = busy
        binding.btnLogin.isEnabled = !busy
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.isVisible = true
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        finish()
    }
}
