/*
 * One geocoded point, whose title prefers displayLabel and falls back to label when empty.
 */
package com.zenmetix.mobilitymap

data class GeocodeSuggestion(
    val lat: Double,
    val lng: Double,
    val label: String,
    val displayLabel: String,
) {
    fun title(): String = displayLabel.ifEmpty { label }
}
