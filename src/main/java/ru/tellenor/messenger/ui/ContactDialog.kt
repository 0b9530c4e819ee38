/*
 * Shows an employee's contact card in a bottom sheet. show opens the sheet with its actions off,
 * loads the user through Api.user, then hands the result to bind, which fills the fields and turns
 * on the buttons. The Write button creates a direct chat and opens ChatActivity.
 */
package ru.tellenor.messenger.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.fmtTime
import ru.tellenor.messenger.core.initials
import ru.tellenor.messenger.core.toast
import ru.tellenor.messenger.data.User
import ru.tellenor.messenger.databinding.DialogContactBinding
import ru.tellenor.messenger.net.Api

object ContactDialog {
    fun show(activity: AppCompatActivity, userId: Int) {
        val b = DialogContactBinding.inflate(activity.layoutInflater).apply { root.setBackgroundResource(R.drawable.bg_sheet) }
        val dialog = SheetMenu.custom(activity, b.root)
        // These stay off until bind runs, so no button acts before the user has loaded.
        b.btnCall.visibility = View.GONE; b.btnEmail.visibility = View.GONE; b.btnWrite.isEnabled = false
        activity.lifecycleScope.launch {
            // Any exception from the request becomes null, so a network error and a missing user
            // both end in the same toast and dismiss.
            val user = runCatching { Api.user(userId).user }.getOrNull()
            if (user == null) { activity.toast("Сотрудник не найден"); dialog.dismiss(); return@launch }
            bind(activity, b, user) { dialog.dismiss() }
        }
    }
    fun bind(activity: AppCompatActivity, b: DialogContactBinding, user: User, dismiss: () -> Unit) {
        b.tvAvatar.text = initials(user.name)
        b.tvName.text = user.name ?: user.username ?: "Сотрудник"
        // Position "Engineer" with a null department gives "Engineer". If both are null, the
        // placeholder is shown.
        b.tvPosition.text = listOfNotNull(user.position, user.department).joinToString(" · ").ifEmpty { "Должность не указана" }
        b.tvStatus.text = if (user.online == true) "В сети" else if (!user.last_seen_at.isNullOrEmpty()) "Был(а) ${fmtTime(user.last_seen_at)}" else "Не в сети"
        val phone = user.phone.orEmpty(); val email = user.email.orEmpty()
        b.tvPhone.text = if (phone.isEmpty()) "Телефон не указан" else "Телефон: $phone"
        b.tvEmail.text = if (email.isEmpty()) "Email не указан" else "Email: $email"
        b.btnCall.visibility = if (phone.isEmpty()) View.GONE else View.VISIBLE; b.btnEmail.visibility = if (email.isEmpty()) View.GONE else View.VISIBLE
        // Spaces are removed, so "+7 900 123" dials "tel:+7900123". ACTION_DIAL only opens the
        // dialer and does not place the call.
        b.btnCall.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}"))) }
        b.btnEmail.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
        b.btnWrite.isEnabled = true
        b.btnWrite.setOnClickListener {
            activity.lifecycleScope.launch {
                // If the response has no chat, nothing happens and the sheet stays open. A failure
                // shows its message as a toast.
                runCatching { Api.createDirect(user.id) }.onSuccess { resp -> resp.chat?.let { chat -> activity.startActivity(ChatActivity.intent(activity, chat.id, null, chat.title)); dismiss() } }.onFailure { activity.toast(it.message) }
            }
        }
    }
}
