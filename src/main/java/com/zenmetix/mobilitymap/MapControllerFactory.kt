package com.zenmetix.mobilitymap

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.views.MapView

/** Picks the map engine and builds its controller. */
object MapControllerFactory {
    private const val USER_LOCATION_MARKER_KEY = "user_location"

    /** The key of the user-location marker, the same for both engines. */
    fun userLocationMarkerKey(): String = USER_LOCATION_MARKER_KEY

    /** The beta program runs the Mapbox engine, when the SDK is part of the build. */
    fun usesMapbox(context: Context): Boolean =
        BetaSettingsManager.isEnabled(context) && MapboxIntegration.isSdkIncluded()

    /**
     * The Mapbox view is made in [mapHost] and the osmdroid view hidden; otherwise the osmdroid
     * view from the layout is used.
     */
    fun create(activity: AppCompatActivity, mapHost: FrameLayout, osmMapView: MapView): LmmMapController {
        if (!usesMapbox(activity)) return OsmdroidMapController(osmMapView)
        val mapboxView = com.mapbox.maps.MapView(activity)
        mapHost.addView(
            mapboxView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        osmMapView.visibility = View.GONE
        return MapboxMapController(mapboxView, MapConfigApi.mapboxStyleCatalog())
    }
}
