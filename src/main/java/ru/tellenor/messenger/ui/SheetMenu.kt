package ru.tellenor.messenger.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.tellenor.messenger.R
import ru.tellenor.messenger.core.ReactionIcons
import ru.tellenor.messenger.core.setIcon

/** Нижние листы: меню действий, подтверждение, ввод строки, пароль, справка, выбор нескольких. */
object SheetMenu {
    /** One menu row; a destructive row is drawn in the danger colour. */
    class Item(val iconRes: Int, val title: String, val destructive: Boolean = false, val action: () -> Unit)

    /** Lists the items; a tap dismisses the sheet first, then runs the item's action. */
    fun show(ctx: Context, title: String?, items: List<Item>) {
        sheet(ctx, title) { dialog ->
            items.forEach { item ->
                val color = if (item.destructive) R.color.danger else R.color.text
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(ctx, 12), 0, dp(ctx, 12))
                    addView(ImageView(ctx).apply { setIcon(item.iconRes, color) }, LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)))
                    addView(label(ctx, item.title, 16f, color).apply { setPadding(dp(ctx, 16), 0, 0, 0) })
                    setOnClickListener { dialog.dismiss(); item.action() }
                })
            }
        }
    }

    fun confirm(ctx: Context, title: String, message: String, confirmText: String, destructive: Boolean = true, onConfirm: () -> Unit) {
        sheet(ctx, title) { dialog ->
            addView(label(ctx, message, 15f, R.color.muted))
            buttons(ctx, this, confirmText, if (destructive) R.color.danger else R.color.accent, dialog) { dialog.dismiss(); onConfirm() }
        }
    }

    /** One-line edit; the callback gets the trimmed text and is not called while it is blank. */
    fun prompt(ctx: Context, title: String, initial: String, hint: String, onText: (String) -> Unit) {
        sheet(ctx, title) { dialog ->
            val et = field(ctx, hint, InputType.TYPE_CLASS_TEXT).apply { setText(initial); setSelection(text.length) }
            addView(et)
            buttons(ctx, this, "Сохранить", R.color.accent, dialog) {
                val text = et.text.toString().trim()
                if (text.isNotEmpty()) { dialog.dismiss(); onText(text) }
            }
        }
    }

    /** Three password fields; the caller checks them (match, length). */
    fun password(ctx: Context, onDone: (current: String, new: String, repeat: String) -> Unit) {
        sheet(ctx, "Смена пароля") { dialog ->
            val type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            val fields = listOf("Текущий пароль", "Новый пароль", "Повторите пароль").map { field(ctx, it, type).also(::addView) }
            buttons(ctx, this, "Сменить", R.color.accent, dialog) {
                dialog.dismiss()
                onDone(fields[0].text.toString(), fields[1].text.toString(), fields[2].text.toString())
            }
        }
    }

    fun info(ctx: Context, title: String, message: String) {
        sheet(ctx, title) { dialog ->
            // Selectable, so a code in the message can be copied.
            addView(label(ctx, message, 15f, R.color.text).apply { setTextIsSelectable(true) })
            buttons(ctx, this, "Понятно", R.color.accent, null) { dialog.dismiss() }
        }
    }

    /** Checkbox per label; the callback gets the checked positions in [labels], in list order. */
    fun multiChoice(ctx: Context, title: String, labels: List<String>, onPicked: (List<Int>) -> Unit) {
        sheet(ctx, title) { dialog ->
            val boxes = labels.map { text ->
                CheckBox(ctx).apply { this.text = text; textSize = 16f; setTextColor(ctx.getColor(R.color.text)) }.also(::addView)
            }
            buttons(ctx, this, "Готово", R.color.accent, dialog) {
                dialog.dismiss()
                onPicked(boxes.indices.filter { boxes[it].isChecked })
            }
        }
    }

    /** Row of the quick reactions from ReactionIcons; a tap dismisses and passes the emoji. */
    fun showReactions(ctx: Context, onPick: (String) -> Unit) {
        sheet(ctx, "Реакция") { dialog ->
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                ReactionIcons.items.forEach { (emoji, res) ->
                    addView(ImageView(ctx).apply {
                        setIcon(res, R.color.accent)
                        setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8))
                        contentDescription = emoji
                        setOnClickListener { dialog.dismiss(); onPick(emoji) }
                    }, LinearLayout.LayoutParams(0, dp(ctx, 52), 1f))
                }
            })
        }
    }

    /** Sheet around a ready view (which brings its own background); returns it for dismissing. */
    fun custom(activity: AppCompatActivity, view: View): BottomSheetDialog = open(BottomSheetDialog(activity), view)

    private fun sheet(ctx: Context, title: String?, build: LinearLayout.(BottomSheetDialog) -> Unit): BottomSheetDialog {
        val dialog = BottomSheetDialog(ctx)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), dp(ctx, 24))
            if (title != null) addView(label(ctx, title, 18f, R.color.text).apply {
                setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, dp(ctx, 12))
            })
            build(dialog)
        }
        // Long lists (chats to forward to, members to add) scroll inside the sheet.
        val scroll = NestedScrollView(ctx).apply { setBackgroundResource(R.drawable.bg_sheet); addView(box) }
        return open(dialog, scroll)
    }

    private fun open(dialog: BottomSheetDialog, view: View): BottomSheetDialog {
        dialog.setContentView(view)
        // Transparent container, so the view's rounded background shows.
        dialog.setOnShowListener {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog.show()
        return dialog
    }

    /** "Отмена" (when [cancel] is given) and the main button, right-aligned. */
    private fun buttons(ctx: Context, parent: LinearLayout, text: String, color: Int, cancel: BottomSheetDialog?, onClick: () -> Unit) {
        parent.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(ctx, 16), 0, 0)
            if (cancel != null) addView(button(ctx, "Отмена", R.color.muted) { cancel.dismiss() })
            addView(button(ctx, text, color, onClick))
        })
    }

    private fun button(ctx: Context, text: String, color: Int, onClick: () -> Unit) =
        label(ctx, text, 16f, color).apply {
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
            setOnClickListener { onClick() }
        }

    private fun label(ctx: Context, text: String, size: Float, color: Int) = TextView(ctx).apply {
        this.text = text; textSize = size; setTextColor(ctx.getColor(color))
    }

    private fun field(ctx: Context, hint: String, type: Int) = EditText(ctx).apply {
        this.hint = hint; inputType = type; isSingleLine = true
        setTextColor(ctx.getColor(R.color.text)); setHintTextColor(ctx.getColor(R.color.muted))
    }

    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
}
