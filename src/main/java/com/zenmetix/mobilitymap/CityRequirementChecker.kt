package com.zenmetix.mobilitymap

object CityRequirementChecker {
    /** True when the signed-in user has no city yet (body: [checkNeedsCity]). */
    suspend fun needsCity(): Boolean = checkNeedsCity()
}
