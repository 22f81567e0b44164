// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.layers.properties.generated

/** Where an icon sits on its point; the stand-in draws icons centred. */
enum class IconAnchor { CENTER }

/**
 * Only ROUND here; Mapbox's LineCap also has BUTT and SQUARE.
 */
enum class LineCap { ROUND }

enum class LineJoin { ROUND }
