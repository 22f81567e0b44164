/*
 * Holds a route lookup's outcome: found flag, message, path and breakdown.
 */
package com.zenmetix.mobilitymap

import org.osmdroid.util.GeoPoint

data class RouteResult(
    val id: String,
    val found: Boolean,
    val message: String?,
    val path: List<GeoPoint>,
    val breakdown: RouteBreakdown?
)
