/*
 * An image view that supports pinch-zoom, dragging and double-tap. Every change edits one Matrix
 * and then assigns it to imageMatrix, which the MATRIX scale type set in init relies on.
 * fitToScreen centres the image at the largest scale that shows all of it, makes that scale the
 * lower zoom bound and sets five times it as the upper bound. It runs after each new drawable,
 * once layout has given the view a size. Touches go first to the scale detector and then to the
 * gesture detector. Rotation turns the whole View, not the matrix.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

class ZoomableImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {
    /**
     * A scratch buffer reused by getCurrentScale, so no array is allocated on each scale event.
     */
    private val imageMatrixValues = FloatArray(9)
    private val displayMatrix = Matrix()
    /**
     * These bounds apply until the first fitToScreen that succeeds; after that, minScale is the
     * fit scale and maxScale is five times it.
     */
    private var minScale = 1f
    private var maxScale = 5f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor
            val currentScale = getCurrentScale()
            // The target scale is clamped, not the factor. For example, at scale 4.8 with a
            // maximum of 5 and a factor of 1.1, the target is 5 and the applied factor is 5/4.8 ≈
            // 1.042.
            val targetScale = (currentScale * scaleFactor).coerceIn(minScale, maxScale)
            val actualScaleFactor = targetScale / currentScale
            // Scaling around the pinch focus keeps the point under the fingers fixed.
            displayMatrix.postScale(actualScaleFactor, actualScaleFactor, detector.focusX, detector.focusY)
            imageMatrix = displayMatrix
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX and distanceY are the previous position minus the current one, so negating
            // them moves the image with the finger.
            displayMatrix.postTranslate(-distanceX, -distanceY)
            imageMatrix = displayMatrix
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // The 0.05 margin absorbs float error, so an image at about the fit scale doubles
            // instead of resetting; when zoomed in, a double-tap restores the fit.
            if (getCurrentScale() > minScale + 0.05f) {
                fitToScreen()
            } else {
                displayMatrix.postScale(2f, 2f, e.x, e.y)
                imageMatrix = displayMatrix
            }
            return true
        }
    })

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Posting waits until layout, because fitToScreen returns early while width or height is
        // zero.
        post { fitToScreen() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Returning true claims the whole gesture, so later moves and a second tap still arrive.
        return true
    }

    fun rotateClockwise() {
        // Wraps 270 + 90 back to 0, so rotation stays within [0, 360).
        rotation = (rotation + 90f) % 360f
    }

    fun fitToScreen() {
        val d = drawable ?: return
        // The reset comes before the size checks, so with no size the matrix is left as identity.
        displayMatrix.reset()
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        if (viewW <= 0f || viewH <= 0f) return
        val drawW = d.intrinsicWidth.toFloat()
        val drawH = d.intrinsicHeight.toFloat()
        if (drawW <= 0f || drawH <= 0f) return

        // Example: a 2000×1000 image in a 1000×1000 view gives min(0.5, 1) = 0.5. It is drawn at
        // 1000×500 and shifted by dy = 250 to centre it, and zoom then ranges from 0.5 to 2.5.
        val scale = min(viewW / drawW, viewH / drawH)
        minScale = scale
        maxScale = scale * 5f
        val dx = (viewW - drawW * scale) / 2f
        val dy = (viewH - drawH * scale) / 2f
        displayMatrix.setScale(scale, scale)
        displayMatrix.postTranslate(dx, dy)
        imageMatrix = displayMatrix
    }

    private fun getCurrentScale(): Float {
        displayMatrix.getValues(imageMatrixValues)
        // MSCALE_X equals the zoom here because the matrix is only ever scaled uniformly and
        // translated, never rotated or skewed.
        return imageMatrixValues[Matrix.MSCALE_X]
    }
}
