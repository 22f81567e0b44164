/*
 * Holds the endpoints, the routes and an optional error from one route request.
 */
package com.zenmetix.mobilitymap

data class RouteBuildResponse(
    val from: GeocodeSuggestion?,
    val to: GeocodeSuggestion?,
    val routes: List<RouteResult>,
    val errorMessage: String?,
)
