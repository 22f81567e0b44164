// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.bindgen

/** Either a value or an error; the stand-in map hands query results back in it. */
class Expected<E, V> internal constructor(val error: E?, val value: V?) {
    val isValue: Boolean get() = error == null
}
