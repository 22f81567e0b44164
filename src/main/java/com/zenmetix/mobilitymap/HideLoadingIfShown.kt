package com.zenmetix.mobilitymap

/**
 * No-op unless showLoadingAnim is true; calls hideLoading only then.
 */
fun hideLoadingIfShown(showLoadingAnim: Boolean, activity: MainActivity) {
    if (showLoadingAnim) activity.hideLoading()
}
