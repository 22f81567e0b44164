package com.zenmetix.mobilitymap

/**
 * No debounce or dispatcher switch; the caller picks the context.
 */
internal suspend fun requestToSuggestionItems(query: String): List<GeocodeSuggestion> =
    GeocodeService.suggest(query)
