// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.types

/** The feature property whose value becomes the feature id. */
class PromoteId(val propertyName: String)
