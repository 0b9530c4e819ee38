/*
 * Draws a rolling strip of up to 34 rounded amplitude bars. `push` clamps each value to 0..1,
 * appends it, drops the oldest entries past 34 and redraws, and `reset` empties the strip.
 * `onDraw` splits the width into 34 equal slots and fills them from the left with stored values.
 * Every remaining slot gets a minimum-height bar.
 */
package ru.tellenor.messenger.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import ru.tellenor.messenger.R

class VoiceWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Ordered oldest first, so the newest amplitude is drawn rightmost once the strip is full.
     */
    private val values = ArrayDeque<Float>()
    /**
     * Uses the same color as `barPaint`, so placeholder bars differ only in height.
     */
    private val emptyBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.accent) }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.accent) }
    private val maxBars = 34

    fun push(amplitude: Float) {
        values.addLast(amplitude.coerceIn(0f, 1f))
        while (values.size > maxBars) values.removeFirst()
        invalidate()
    }

    fun reset() {
        values.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        // Width 340 px gives 10 px slots and 5.5 px bars, each centred with 2.25 px on either
        // side.
        val slotWidth = width.toFloat() / maxBars
        val barWidth = slotWidth * 0.55f
        val cy = height / 2f
        val radius = barWidth / 2f
        val minHeight = 3f * resources.displayMetrics.density
        values.forEachIndexed { index, value ->
            val barHeight = (minHeight + value * (height - minHeight)).coerceAtMost(height.toFloat())
            val left = index * slotWidth + (slotWidth - barWidth) / 2
            canvas.drawRoundRect(left, cy - barHeight / 2, left + barWidth, cy + barHeight / 2, radius, radius, barPaint)
        }
        // Keeps all 34 slots visible even before any amplitude arrives.
        for (i in values.size until maxBars) {
            val left = i * slotWidth + (slotWidth - barWidth) / 2
            canvas.drawRoundRect(left, cy - minHeight / 2, left + barWidth, cy + minHeight / 2, radius, radius, emptyBarPaint)
        }
    }
}
