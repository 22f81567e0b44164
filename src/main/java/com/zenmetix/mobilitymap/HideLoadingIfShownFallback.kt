package com.zenmetix.mobilitymap

/**
 * Same rule: hideLoading only when showLoadingAnim is true, otherwise nothing.
 */
fun hideLoadingIfShownFallback(showLoadingAnim: Boolean, activity: MainActivity) {
    if (showLoadingAnim) activity.hideLoading()
}
