/*
 * Gives segment polylines and polygons one paint style: antialiasing, round caps and joins, no
 * path effect, and a stroke width that defaults to SEGMENT_STROKE_WIDTH. DRAFT_STROKE_WIDTH can be
 * passed instead for a thinner stroke.
 */
package com.zenmetix.mobilitymap

import android.graphics.Paint
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

object SegmentRenderHelper {
    const val SEGMENT_STROKE_WIDTH = 16f
    const val DRAFT_STROKE_WIDTH = 14f
    const val FILL_ALPHA = 89 // ~35%

    fun configurePaint(paint: Paint) {
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // Setting the path effect to null removes any dash, so the stroke is solid.
        paint.pathEffect = null
    }

    /** Thick solid (undashed) stroke. */
    fun applyToPolyline(polyline: Polyline, strokeWidth: Float = SEGMENT_STROKE_WIDTH) {
        configurePaint(polyline.outlinePaint)
        polyline.outlinePaint.strokeWidth = strokeWidth
    }

    fun applyToPolygon(polygon: Polygon, strokeWidth: Float = SEGMENT_STROKE_WIDTH) {
        val p = polygon.outlinePaint
        p.isAntiAlias = true
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        p.pathEffect = null
        polygon.outlinePaint.strokeWidth = strokeWidth
    }
}
