/*
 * Holds the metre totals of a route split by good, medium and bad quality.
 */
package com.zenmetix.mobilitymap

data class RouteBreakdown(
    val goodM: Int,
    val mediumM: Int,
    val badM: Int,
    val totalM: Int,
)
