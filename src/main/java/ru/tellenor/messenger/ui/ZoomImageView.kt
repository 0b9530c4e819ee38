package ru.tellenor.messenger.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Picture fitted to the view, zoomed by pinch or double tap (1x–5x) and panned while zoomed.
 * onZoomChanged reports each switch between fitted and zoomed.
 */
class ZoomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    var onZoomChanged: (Boolean) -> Unit = {}
    // Zoom and pan applied on top of the fit-centre matrix.
    private val userMatrix = Matrix()
    private var scale = 1f
    private var zoomed = false

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean { zoomBy(d.scaleFactor, d.focusX, d.focusY); return true }
    })
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean { if (zoomed) zoomBy(1f / scale, e.x, e.y) else zoomBy(2.5f, e.x, e.y); return true }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!zoomed) return false
            userMatrix.postTranslate(-dx, -dy); update(); return true
        }
    })

    init { scaleType = ScaleType.MATRIX }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Called by the super constructor before the fields exist; a new picture starts fitted.
        @Suppress("SENSELESS_COMPARISON")
        if (userMatrix != null) { userMatrix.reset(); scale = 1f; update() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        update()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    private fun zoomBy(factor: Float, x: Float, y: Float) {
        val f = (scale * factor).coerceIn(1f, 5f) / scale
        scale *= f
        userMatrix.postScale(f, f, x, y)
        update()
    }

    /** Fits the drawable, applies the user matrix and keeps the picture over the view. */
    private fun update() {
        val d = drawable
        if (d != null && width > 0 && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            val view = RectF(0f, 0f, width.toFloat(), height.toFloat())
            val fit = Matrix().apply { setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()), view, Matrix.ScaleToFit.CENTER) }
            val m = Matrix(fit).apply { postConcat(userMatrix) }
            val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()).also { m.mapRect(it) }
            // A side smaller than the view is centred; a larger one may not leave a gap at an edge.
            val dx = if (r.width() <= view.width()) view.centerX() - r.centerX() else if (r.left > 0) -r.left else if (r.right < view.right) view.right - r.right else 0f
            val dy = if (r.height() <= view.height()) view.centerY() - r.centerY() else if (r.top > 0) -r.top else if (r.bottom < view.bottom) view.bottom - r.bottom else 0f
            userMatrix.postTranslate(dx, dy); m.postTranslate(dx, dy)
            imageMatrix = m
        }
        if (scale > 1.01f != zoomed) { zoomed = !zoomed; onZoomChanged(zoomed) }
    }
}
