/*
 * Holds one segment's map geometry, color, fill flag and click callback.
 */
package com.zenmetix.mobilitymap

import org.osmdroid.util.GeoPoint

data class SegmentMapFeature(
    val id: Int,
    val points: List<GeoPoint>,
    val color: String,
    val filled: Boolean,
    val onClick: () -> Boolean
)
