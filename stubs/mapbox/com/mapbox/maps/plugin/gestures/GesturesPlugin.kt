// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

fun interface OnMapLongClickListener {
    fun onMapLongClick(point: Point): Boolean
}

/**
 * Map gestures. The stand-in gets no touches: a caller (a test) fires a tap or a long press with
 * [performMapClick] / [performMapLongClick].
 */
class GesturesPlugin internal constructor() {
    /** Kept; nothing turns the stand-in's map by touch. */
    var rotateEnabled = true
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        clickListeners -= listener
    }

    /**
     * Unlike Mapbox, which has removeOnMapLongClickListener, a long-click listener added here
     * stays for the plugin's life.
     */
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners += listener
    }

    /** A tap at [point]: the listeners run in the order they were added until one returns true, which is returned. */
    fun performMapClick(point: Point): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    /** A long press at [point], like [performMapClick]. */
    fun performMapLongClick(point: Point): Boolean = longClickListeners.toList().any { it.onMapLongClick(point) }
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin
