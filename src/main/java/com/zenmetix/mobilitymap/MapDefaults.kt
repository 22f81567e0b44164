package com.zenmetix.mobilitymap

import org.osmdroid.util.GeoPoint

object MapDefaults {
    /** Where the map opens: the centre of Lutsk. */
    fun lutskCenter(): GeoPoint = GeoPoint(50.7472, 25.3254)
}
