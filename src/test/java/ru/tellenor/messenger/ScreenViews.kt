package ru.tellenor.messenger

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.UUID
import org.robolectric.shadows.ShadowDialog

/** Lists, sheets and a picked image for the screen tests. */
object ScreenViews {
    /** Lays a view out on a 1080x1920 screen, so that a list has its item views. */
    fun <T : View> T.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** The rows a list shows once laid out on a phone-sized screen. */
    fun rows(rv: RecyclerView): List<View> = rv.laidOut().run { (0 until childCount).map { getChildAt(it) } }

    /** Every view of a tree, the root first. */
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The content of the latest sheet (SheetMenu, ContactDialog). */
    fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Taps the row, button or checkbox of the latest sheet labelled [text]. */
    fun tap(text: String) {
        val v = all(sheet()).first { it is TextView && it.text.toString() == text }
        if (v is CheckBox || v.hasOnClickListeners()) v.performClick() else (v.parent as View).performClick()
    }

    /** A small JPEG, as a gallery pick gives it. */
    fun jpeg(dir: File) = File(dir, "${UUID.randomUUID()}.jpg").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
