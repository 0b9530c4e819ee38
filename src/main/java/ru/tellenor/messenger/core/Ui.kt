/*
 * Formats names, timestamps, durations and file sizes for display, and adds Context and Activity
 * helpers for toasts and edge-to-edge window insets. Both toast overloads share one filter, so
 * cancellation errors never reach the user, whether they are caught by exception type or by known
 * phrases in the text. applyEdge installs an insets listener that pads the given root view and,
 * optionally, a separate bottom view.
 */
package ru.tellenor.messenger.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Takes the first letter of up to two whitespace-separated words and uppercases it, so "anna maria
 * smith" gives "AM"; null or blank names give "?".
 */
fun initials(name: String?): String =
    name.orEmpty().trim().split(Regex("\\s+")).filter(String::isNotEmpty).take(2).map { it.first().uppercaseChar() }.joinToString("").ifEmpty { "?" }

fun fmtTime(iso: String?): String = if (iso.isNullOrEmpty()) "" else try {
    // Only the first 19 characters are parsed, so fractional seconds and zone suffixes are ignored
    // and the time is read in the device's default time zone; an unparsable string yields "".
    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso.take(19)) ?: return ""
    // Compares calendar days as yyyyMMdd strings: today's timestamps show only hours and minutes,
    // while older ones also show day and month.
    val pattern = if (SimpleDateFormat("yyyyMMdd", Locale.US).format(date) == SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())) "HH:mm" else "dd.MM HH:mm"
    SimpleDateFormat(pattern, Locale.US).format(date)
} catch (_: Exception) { "" }

/**
 * Null and negative values become 0:00; 125000 ms gives 125 seconds, printed as "2:05".
 */
fun fmtSeconds(ms: Int?): String = ((ms ?: 0) / 1000).coerceAtLeast(0).let { "%d:%02d".format(it / 60, it % 60) }

/**
 * Uses binary thresholds: 1536 bytes gives "1 КБ" by integer division, and 1572864 gives "1.5 МБ"
 * with the default locale's decimal separator.
 */
fun fmtSize(bytes: Long?): String = when {
    (bytes ?: 0L) >= 1_048_576 -> "%.1f МБ".format((bytes ?: 0L) / 1_048_576.0)
    (bytes ?: 0L) >= 1024 -> "%d КБ".format((bytes ?: 0L) / 1024)
    else -> "${bytes ?: 0L} Б"
}

/**
 * Case-insensitive phrase check that both toast overloads use to drop cancellation messages
 * arriving only as text.
 */
private fun isCancellationText(text: String?): Boolean {
    val lower = text?.lowercase(Locale.US) ?: return false
    return lower.contains("job was cancelled") ||
        lower.contains("job has been cancelled") ||
        lower.contains("jobcancellation") ||
        lower.contains("standalonecoroutine")
}

/**
 * Looks only one level deep, so a cancellation wrapped twice is not detected.
 */
fun Throwable.isCancellation(): Boolean = this is CancellationException || cause is CancellationException

fun Context.toast(text: String?) {
    if (text.isNullOrBlank()) return
    if (isCancellationText(text)) return
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Checks the exception type first, then its message, before delegating to the text overload, which
 * also skips null or blank messages.
 */
fun Context.toast(error: Throwable?) {
    val throwable = error ?: return
    if (throwable.isCancellation()) return
    if (isCancellationText(throwable.message)) return
    toast(throwable.message)
}

fun Activity.isNight(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

fun ComponentActivity.applyEdge(root: View, bottom: View? = null, top: Boolean = true) {
    enableEdgeToEdge()
    val night = isNight()
    // Status and navigation bar icons are dark in light mode and light at night.
    WindowCompat.getInsetsController(window, root).isAppearanceLightStatusBars = !night
    WindowCompat.getInsetsController(window, root).isAppearanceLightNavigationBars = !night

    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val systemInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        // When a separate bottom view is given, the root leaves its bottom unpadded and that view
        // takes the bottom inset instead.
        view.updatePadding(
            left = systemInsets.left,
            top = if (top) systemInsets.top else 0,
            right = systemInsets.right,
            bottom = if (bottom == null) systemInsets.bottom else 0
        )
        // Taking the larger of the bar and keyboard insets lifts the bottom view above the soft
        // keyboard when it is open.
        bottom?.setPadding(0, 0, 0, maxOf(systemInsets.bottom, imeInsets.bottom))
        // Insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Requests an immediate inset pass so padding is applied without waiting for the next layout
    // change.
    ViewCompat.requestApplyInsets(root)
}
