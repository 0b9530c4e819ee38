/*
 * A LinearLayout measured under an AT_MOST width cap: the smaller of the parent's offered width
 * and a share of the screen width.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class MaxWidthLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    // Limits the width to 78% of the screen width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec)
        val target = (resources.displayMetrics.widthPixels * 0.78f).toInt()
        // An offered size of 0 falls back to the screen share alone. A 1080 px screen gives 842,
        // and an offer of 600 caps it at 600.
        val max = if (available > 0) minOf(available, target) else target
        val widthSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, heightMeasureSpec)
    }
}
