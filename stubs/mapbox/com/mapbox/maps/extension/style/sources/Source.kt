// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

/** A style source, addressed by [sourceId]. */
abstract class Source internal constructor(val sourceId: String)

fun Style.addSource(source: Source) {
    /**
     * Duplicates throw IllegalArgumentException here; Mapbox throws MapboxStyleException.
     */
    require(!styleSourceExists(source.sourceId)) { "Source ${source.sourceId} already exists" }
    sources[source.sourceId] = source
}

/** The style's source [sourceId] when it is a [T]. */
inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = sourceById(sourceId) as? T

@PublishedApi
internal fun Style.sourceById(sourceId: String): Source? = sources[sourceId]
