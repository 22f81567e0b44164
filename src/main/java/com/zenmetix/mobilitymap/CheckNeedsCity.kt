/*
 * Suspends until the user API reports whether the user must still pick a city.
 */
package com.zenmetix.mobilitymap

suspend fun checkNeedsCity(): Boolean {
    return UserMeApi.needsCitySelection()
}
