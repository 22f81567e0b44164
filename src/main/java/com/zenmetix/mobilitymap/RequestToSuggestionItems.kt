package com.zenmetix.mobilitymap

/**
 * No debounce; GeocodeService.suggest switches to the IO dispatcher itself.
 */
internal suspend fun requestToSuggestionItems(query: String): List<GeocodeSuggestion> =
    GeocodeService.suggest(query)
