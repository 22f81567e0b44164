/*
 * Adapts a Leaflet-style URL template to osmdroid's online tile source, building each tile's URL
 * from its packed tile index. The override does not use the base URL array passed to the
 * superclass. Instead it substitutes placeholders in the template.
 */
package com.zenmetix.mobilitymap

import kotlin.random.Random
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Implements Leaflet-style `{s}{z}{x}{y}.png` templates for osmdroid.
 */
internal class LeafletOsmdroidTileSource(
    name: String,
    private val urlTemplate: String,
    private val subdomains: String,
    minZoom: Int,
    maxZoom: Int,
    copyright: String
) : OnlineTileSourceBase(
    name,
    minZoom,
    maxZoom,
    256,
    ".png",
    arrayOf("https://tile.openstreetmap.org/"),
    copyright
) {
    override fun getTileURLString(pMapTileIndex: Long): String {
        val sub = if (subdomains.isNotEmpty()) {
            // Picks a random subdomain character for each tile; for example "abc" gives "a", "b"
            // or "c". An empty subdomain string falls back to "a".
            subdomains[Random.nextInt(subdomains.length)].toString()
        } else {
            "a"
        }
        // For zoom 5, x 10 and y 12, "/{z}/{x}/{y}.png" becomes "/5/10/12.png".
        return urlTemplate
            .replace("{s}", sub)
            .replace("{z}", MapTileIndex.getZoom(pMapTileIndex).toString())
            .replace("{x}", MapTileIndex.getX(pMapTileIndex).toString())
            .replace("{y}", MapTileIndex.getY(pMapTileIndex).toString())
    }
}
