package com.zenmetix.mobilitymap

fun drawFetchedSegments(activity: MainActivity, data: String, showLoadingAnim: Boolean) {
    // Parse runs before the redraw so the redraw uses the fetched data.
    activity.parseAndCacheSegments(data)
    activity.redrawFilteredSegments()
    if (showLoadingAnim) activity.hideLoading()
}
