/*
 * Applies a fetched profile JSON to the main screen. It re-applies the map style and stores the
 * server's beta flag, then recreates the activity if the beta flag or the map engine changed.
 * Otherwise it updates role-dependent UI (admin settings, email banner, viewer tab, segment-limit
 * panel) and shows an announcement if it is active and non-blank.
 */
package com.zenmetix.mobilitymap

import android.view.View
import org.json.JSONObject

fun applyFetchedUserProfile(
    activity: MainActivity,
    json: JSONObject,
    remainingSegments: Int,
    resetDateStr: String
) {
    activity.mapController.applyMapStyle(ThemeManager.getMapStyle(activity))
    val betaProgramEnabled = json.optBoolean("betaProgram", false)
    // Both old values are read before setEnabled, so the check below compares against the state
    // from before this profile was applied.
    val wasBetaEnabled = BetaSettingsManager.isEnabled(activity)
    val wasMapbox = activity.mapController.isMapbox()
    BetaSettingsManager.setEnabled(activity, betaProgramEnabled)
    activity.settingsPanelBinder?.updateBetaProgramSwitch(betaProgramEnabled)
    // Recreate when the beta flag or the map engine no longer matches the server's beta setting
    if (betaProgramEnabled != wasBetaEnabled || MapControllerFactory.usesMapbox(activity) != wasMapbox) {
        activity.recreate()
        // Returning skips all further UI updates on the instance that is being recreated.
        return
    }

    activity.settingsPanelBinder?.updateAdminVisibility(activity.currentUserRole == "admin")
    activity.updateEmailVerifyBannerVisibility()
    if (activity.currentUserRole == "viewer" && activity.currentTab == MainActivity.MainTab.ADD) {
        activity.switchTab(MainActivity.MainTab.MAP)
    }

    val isVerifiedUser = activity.currentUserRole == "user-verified"
    if (isVerifiedUser) {
        if (activity.currentTab == MainActivity.MainTab.ADD) {
            activity.llLimitContainer.visibility = View.VISIBLE
            activity.btnHelpLimit.visibility = View.VISIBLE
        }
        // A remainingSegments of -1 shows the database-error text instead of a count; the limit
        // panel itself is only made visible while the ADD tab is open.
        activity.tvSegmentsLimit.text = if (remainingSegments != -1)
            activity.getString(R.string.segments_remaining, remainingSegments)
        else
            activity.getString(R.string.segments_remaining_db_error)
        activity.tvSegmentsReset.text = activity.getString(R.string.segments_reset_at, resetDateStr)
    } else {
        activity.llLimitContainer.visibility = View.GONE
        activity.btnHelpLimit.visibility = View.GONE
    }

    val announcementObj = json.optJSONObject("announcement")
    if (announcementObj != null && announcementObj.optBoolean("active", false)) {
        val announcementText = announcementObj.optString("text", "").trim()
        if (announcementText.isNotEmpty()) activity.maybeShowAnnouncement(announcementText)
    }
}
