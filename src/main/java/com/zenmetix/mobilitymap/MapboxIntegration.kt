package com.zenmetix.mobilitymap

/** Whether the Mapbox Maps SDK is part of this build (the beta map engine needs it). */
object MapboxIntegration {
    fun isSdkIncluded(): Boolean =
        runCatching { Class.forName("com.mapbox.maps.MapView") }.isSuccess
}
