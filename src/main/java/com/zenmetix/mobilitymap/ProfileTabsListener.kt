package com.zenmetix.mobilitymap

import android.view.View
import com.google.android.material.tabs.TabLayout

/**
 * Toggles visibility of the profile and friends scrolled containers, and notifies
 * the binder when the friends tab is selected.
 */
internal class ProfileTabsListener(
    private val profileScroll: View,
    private val friendsScroll: View,
    private val binder: ProfilePanelBinder,
) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // Position 1 is the friends tab. Any other position shows the profile container.
        val showFriends = tab.position == 1
        profileScroll.visibility = if (showFriends) View.GONE else View.VISIBLE
        friendsScroll.visibility = if (showFriends) View.VISIBLE else View.GONE
        if (showFriends) {
            // Fires on each switch to the friends tab. Reselecting it is ignored.
            binder.onFriendsTabSelected()
        }
    }
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
