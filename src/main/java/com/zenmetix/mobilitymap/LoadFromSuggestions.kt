package com.zenmetix.mobilitymap

import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fetches geocode suggestions for the **A** (start) field after a short debounce, then updates the list UI.
 *
 * Flow: `delay` → `GeocodeService.suggest` (on [Dispatchers.IO]) → `applySuggestionList`.
 *
 * @param rvFromSuggestions Suggestion list for A.
 * @param fromAdapter Adapter for A.
 * @param rvSuggestions Suggestion list for B.
 * @param query Raw text from the user.
 */
internal suspend fun loadFromSuggestions(
    rvFromSuggestions: RecyclerView,
    fromAdapter: RouteNavigatorController.SuggestionAdapter,
    rvSuggestions: RecyclerView,
    query: String,
    controller: RouteNavigatorController,
) {
    // 280 ms debounce; if the job is cancelled during the delay, no request is sent.
    delay(280)
    val items = withContext(Dispatchers.IO) { GeocodeService.suggest(query) }
    controller.applySuggestionList(rvFromSuggestions, fromAdapter, items, rvSuggestions)
}
