// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

/** The stand-in draws no frames, so the flight ends at once: the camera is there on return. */
fun MapboxMap.flyTo(cameraOptions: CameraOptions) = setCamera(cameraOptions)
