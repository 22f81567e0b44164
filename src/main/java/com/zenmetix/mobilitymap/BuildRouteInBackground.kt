/*
 * Builds a route off the main thread, then applies the result to the route screen and to the
 * controller's state. Only RouteApi.buildRoute runs on Dispatchers.IO. Everything after it runs
 * back on the caller's context and touches views, so callers launch it from the main thread. A
 * null response shows a network error. A response with no found route shows a mapped error and
 * clears the route overlays. Otherwise the first found route becomes active and the open dialog is
 * closed.
 */
package com.zenmetix.mobilitymap

import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.osmdroid.util.GeoPoint

internal suspend fun buildRouteInBackground(
    controller: RouteNavigatorController,
    destinationText: String,
    progress: ProgressBar,
    btnBuild: View,
    tvError: TextView,
    fromPoint: GeoPoint?,
    myLocationLabel: String,
    originSuggestion: GeocodeSuggestion?,
    manualFromText: String,
    cbAllowMedium: CheckBox,
    cbAllowBad: CheckBox,
) {
    val response = withContext(Dispatchers.IO) {
        RouteApi.buildRoute(
            fromPoint,
            myLocationLabel,
            originSuggestion,
            manualFromText,
            controller.selectedDestination,
            destinationText,
            cbAllowMedium.isChecked,
            cbAllowBad.isChecked
        )
    }

    // Reset before any branch, so the spinner and button are restored on error as well as on
    // success.
    progress.visibility = View.GONE
    btnBuild.isEnabled = true

    if (response == null) {
        tvError.text = controller.activity.getString(R.string.route_network_error)
        tvError.visibility = View.VISIBLE
        return
    }

    // Stored even when no route is found, so the last response always reflects the latest request.
    controller.lastResponse = response
    val foundRoutes = response.routes.filter { it.found }
    if (foundRoutes.isEmpty()) {
        tvError.text = controller.mapRouteError(response.errorMessage)
        tvError.visibility = View.VISIBLE
        controller.clearRouteOverlays()
        return
    }

    response.from?.let {
        // The server-resolved start point replaces the origin only when A was entered by hand.
        if (!controller.useMyLocationForA) controller.selectedOrigin = it
    }
    response.to?.let { controller.selectedDestination = it }
    controller.routeBuiltWithManualOrigin = !controller.useMyLocationForA
    // The first found route wins. For routes [not found, found X], X becomes active.
    controller.activeRouteId = foundRoutes.first().id
    controller.displayRoutes(response)
    // Falls back to the typed destination text when the response has no resolved destination.
    controller.updateSearchLabel(response.to?.title() ?: destinationText)
    controller.openDialog?.dismiss()
    // Clearing the reference makes a repeated call skip the dismiss.
    controller.openDialog = null
}
