package com.zenmetix.mobilitymap

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Debounced fetch of autocomplete rows; applies results to the "to" field suggestion list. */
internal suspend fun loadToSuggestions(
    rvSuggestions: RecyclerView,
    toAdapter: RouteNavigatorController.SuggestionAdapter,
    rvFromSuggestions: RecyclerView,
    query: String,
    controller: RouteNavigatorController
) {
    // The cancellable 280 ms wait debounces typing: a newer query can cancel this coroutine before
    // anything is fetched.
    delay(280)
    val items = withContext(Dispatchers.IO) {
        requestToSuggestionItems(query)
    }
    // Both suggestion lists are passed so the controller can handle the "from" list while showing
    // "to" results.
    controller.applySuggestionList(rvSuggestions, toAdapter, items, rvFromSuggestions)
}
