/*
 * Rewrites CARTO basemap tile templates so that tiles are fetched through the app's tile proxy
 * endpoint.
 */
package com.zenmetix.mobilitymap

/** CARTO raster tiles via app backend. */
object LeafletTileUrls {
    /**
     * With style "dark_all" and retina true, the path ends
     * "/api/map-tiles/carto/dark_all/{z}/{x}/{y}.png?retina=1".
     */
    fun cartoProxyTemplate(style: String, retina: Boolean): String =
        buildString {
            append("https://map-proxy.example")
            append("/api/map-tiles/carto/")
            append(style)
            append("/{z}/{x}/{y}.png")
            if (retina) append("?retina=1")
        }

    /**
     * Templates that are already proxied pass through unchanged. Only CARTO dark_all and light_all
     * templates are rewritten, and every other template is returned as is.
     */
    fun preferAppProxy(template: String, retina: Boolean): String = when {
        "/api/map-tiles/carto/" in template -> template
        "basemaps.cartocdn.com" in template && "dark_all" in template ->
            cartoProxyTemplate("dark_all", retina)
        "basemaps.cartocdn.com" in template && "light_all" in template ->
            cartoProxyTemplate("light_all", retina)
        else -> template
    }
}
