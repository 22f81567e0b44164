/*
 * Shows a bitmap scaled to cover a square view, clipped to a circle, and lets the user drag it and
 * set a zoom level. resetCrop picks a base scale, zoom multiplies it, and the offsets move the
 * image centre away from the view centre. clampOffsets runs after every change so the image keeps
 * covering the circle. onDraw and renderCroppedJpeg share this geometry; the export rescales
 * view-pixel offsets to a 256-pixel JPEG. The view width is used as both sides of the square.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max

/**
 * Full-square preview with a circular crop mask.
 * Supports panning (drag) and zoom scale. Renders a 256×256 JPEG for upload.
 */
class CircleAvatarCropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = 0x26FFFFFF
    }
    private val circlePath = Path()

    /**
     * Cover scale from resetCrop: a 1000×500 bitmap in a 500 px view gives max(0.5, 1.0) = 1.0, so
     * the height fills the view and 1000 px of width is drawn.
     */
    private var baseScale = 1f
    private var zoom = 1f
    /**
     * Offsets are in view pixels and shift the image centre from the view centre.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var dragging = false

    fun setImage(source: Bitmap) {
        bitmap = source
        // Posting defers the reset until after layout, because resetCrop returns early while the
        // width is still 0.
        post { resetCrop() }
    }

    fun setZoom(value: Float) {
        // Zoom changes the drawn size, so the offsets are clamped again against the new bounds.
        zoom = value.coerceIn(ZOOM_MIN, ZOOM_MAX)
        clampOffsets()
        invalidate()
    }

    fun resetCrop() {
        val b = bitmap ?: return
        val size = width.toFloat()
        if (size <= 0f) return
        baseScale = max(size / b.width, size / b.height)
        offsetX = 0f
        offsetY = 0f
        zoom = 1f
        clampOffsets()
        invalidate()
    }

    private fun clampOffsets() {
        val b = bitmap ?: return
        val size = width.toFloat()
        if (size <= 0f) return
        val cx = size / 2f
        val scale = baseScale * zoom
        val drawW = b.width * scale
        val drawH = b.height * scale
        // maxX is half the overhang: with 1000 px drawn in a 500 px view it is 250, so the left
        // edge (250 + 250 − 500 = 0) never uncovers the circle. A negative overhang centres the
        // image.
        val maxX = (drawW / 2f) - cx
        val maxY = (drawH / 2f) - cx
        offsetX = if (maxX >= 0f) offsetX.coerceIn(-maxX, maxX) else 0f
        offsetY = if (maxY >= 0f) offsetY.coerceIn(-maxY, maxY) else 0f
    }

    @Throws(IOException::class)
    fun renderCroppedJpeg(quality: Int = 92): ByteArray {
        val b = bitmap ?: error("No image")
        // Both guards throw IllegalStateException through error(), not IOException.
        val size = width.toFloat().takeIf { it > 0f } ?: error("View not laid out")
        // ratio maps view pixels to output pixels: a 512 px view gives 0.5, so a 100 px offset
        // becomes 50.
        val ratio = OUTPUT_SIZE.toFloat() / size
        val scale = baseScale * zoom

        val out = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The clip circle fills the output square.
        val clip = Path().apply { addCircle(OUTPUT_SIZE / 2f, OUTPUT_SIZE / 2f, OUTPUT_SIZE / 2f, Path.Direction.CW) }
        canvas.clipPath(clip)

        val drawW = b.width * scale * ratio
        val drawH = b.height * scale * ratio
        val cx = OUTPUT_SIZE / 2f + offsetX * ratio
        val cy = OUTPUT_SIZE / 2f + offsetY * ratio
        val dest = RectF(
            cx - drawW / 2f,
            cy - drawH / 2f,
            cx + drawW / 2f,
            cy + drawH / 2f
        )
        canvas.drawBitmap(b, null, dest, bitmapPaint)

        return ByteArrayOutputStream().use { bos ->
            out.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            // The output bitmap is recycled once compressed, and only the bytes are returned.
            out.recycle()
            bos.toByteArray()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        val size = width.toFloat()
        val cx = size / 2f

        // Full-square dim surround (outside the circle)
        canvas.drawColor(0xFF111111.toInt())

        circlePath.reset()
        circlePath.addCircle(cx, cx, size / 2f, Path.Direction.CW)

        canvas.save()
        canvas.clipPath(circlePath)

        val scale = baseScale * zoom
        val drawW = b.width * scale
        val drawH = b.height * scale
        val left = cx + offsetX - drawW / 2f
        val top = cx + offsetY - drawH / 2f
        val dest = RectF(left, top, left + drawW, top + drawH)
        canvas.drawBitmap(b, null, dest, bitmapPaint)
        canvas.restore()

        // Insetting the radius by half the stroke keeps the ring inside the view bounds.
        canvas.drawCircle(cx, cx, size / 2f - borderPaint.strokeWidth / 2f, borderPaint)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                lastTouchX = event.x
                lastTouchY = event.y
                // Stops the parent from intercepting the drag until the finger lifts or the
                // gesture is cancelled.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Only the change since the previous event is added, then clamped, so the
                    // image cannot be dragged past the circle.
                    offsetX += event.x - lastTouchX
                    offsetY += event.y - lastTouchY
                    clampOffsets()
                    lastTouchX = event.x
                    lastTouchY = event.y
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    companion object {
        const val OUTPUT_SIZE = 256
        const val ZOOM_MIN = 1f
        const val ZOOM_MAX = 3f
    }
}
