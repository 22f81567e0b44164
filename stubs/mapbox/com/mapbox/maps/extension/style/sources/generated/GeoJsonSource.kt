// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.types.PromoteId

/** A source holding a FeatureCollection; setting one replaces what the layers draw. */
class GeoJsonSource(sourceId: String) : Source(sourceId) {
    internal var data: FeatureCollection = FeatureCollection.fromFeatures(emptyList())
    private var promoteId: PromoteId? = null

    fun featureCollection(value: FeatureCollection) = apply { data = value }

    fun promoteId(value: PromoteId) = apply { promoteId = value }

    /** [feature] as a query returns it: with the promoted property's value as its id. */
    internal fun queried(feature: Feature): Feature {
        val id = promoteId?.let { feature.getProperty(it.propertyName) } ?: return feature
        return Feature.fromGeometry(feature.geometry(), feature.properties(), if (id.isJsonPrimitive) id.asString else id.toString())
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.() -> Unit): GeoJsonSource = GeoJsonSource(id).apply(block)
