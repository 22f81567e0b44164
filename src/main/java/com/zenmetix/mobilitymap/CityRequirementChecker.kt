package com.zenmetix.mobilitymap

object CityRequirementChecker {
    /** True when the signed-in user has no city yet. */
    suspend fun needsCity(): Boolean = checkNeedsCity()
}
