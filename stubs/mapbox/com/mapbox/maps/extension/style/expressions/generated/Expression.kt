// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonElement
import com.mapbox.geojson.Feature

/** A data expression; the stand-in knows the one operator the app uses, `get`. */
class Expression private constructor(private val property: String) {
    internal fun evaluate(feature: Feature): JsonElement? = feature.getProperty(property)

    /** As a filter: the feature passes when the expression gives boolean true. */
    internal fun isTrueFor(feature: Feature): Boolean =
        evaluate(feature)?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true

    companion object {
        /** The value of the feature's property [key]. */
        @JvmStatic
        fun get(key: String): Expression = Expression(key)
    }
}
