package com.zenmetix.mobilitymap

import android.content.Context
import org.osmdroid.config.Configuration
import org.osmdroid.views.MapView

/** osmdroid setup and its tile source per map style ("standard", "dark"). */
object MapStyleHelper {
    private var osmdroidConfigured = false

    fun configureDisplaySettings(mapView: MapView) {
        // The osmdroid configuration (cache paths, user agent) is loaded once per process.
        if (!osmdroidConfigured) {
            val ctx = mapView.context.applicationContext
            Configuration.getInstance().load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
            Configuration.getInstance().userAgentValue = ctx.packageName
            osmdroidConfigured = true
        }
        mapView.isTilesScaledToDpi = true
    }

    /**
     * Tiles come from the map config's Leaflet layer for [styleKey], through the app's proxy where
     * it serves them; without a config, straight from the proxy. The same source is not set again,
     * so the loaded tiles stay.
     */
    fun applyTo(mapView: MapView, styleKey: String) {
        val layer = MapConfigApi.leafletLayer(styleKey)
        val retina = mapView.resources.displayMetrics.density > 1f
        val template = layer?.optString("url")?.takeIf { it.isNotBlank() }
            ?: LeafletTileUrls.cartoProxyTemplate(if (styleKey == ThemeManager.STYLE_DARK) "dark_all" else "light_all", retina)
        val source = LeafletOsmdroidTileSource(
            name = "lmm-$styleKey",
            urlTemplate = LeafletTileUrls.preferAppProxy(template, retina),
            subdomains = layer?.optString("subdomains").orEmpty(),
            minZoom = layer?.optInt("minZoom", 0) ?: 0,
            maxZoom = layer?.optInt("maxZoom", 19) ?: 19,
            copyright = layer?.optString("attribution").orEmpty()
        )
        if (mapView.tileProvider.tileSource.name() == source.name()) return
        mapView.setTileSource(source)
    }
}
