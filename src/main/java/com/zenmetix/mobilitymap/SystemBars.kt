/*
 * Pads or offsets views so their content clears the status bar, navigation bar and display cutout
 * while the activity draws edge-to-edge. enable turns off decor fitting so the window draws behind
 * the bars and the insets reach these views. Each apply method reads the view's current padding or
 * margins once, then registers a listener through applyInsetsListener. On every inset dispatch,
 * that listener adds the merged per-side insets to the saved values, so repeated dispatches never
 * stack. A view holds one insets listener, so a second apply call on the same view replaces the
 * first.
 */
package com.zenmetix.mobilitymap

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Handles Android edge-to-edge insets (status bar, navigation bar, display cutout).
 */
object SystemBars {

    /**
     * Pixel amounts per side; each is the larger of the system-bar and cutout inset on that side.
     */
    data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * Captured once at setup so listeners add insets to the original padding rather than to
     * padding they already grew.
     */
    private data class PaddingSnapshot(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    ) {
        companion object {
            fun from(view: View): PaddingSnapshot = PaddingSnapshot(
                view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom,
            )
        }
    }

    /** Draws the activity edge-to-edge; dark bar icons (for light bars) unless night mode is on. */
    fun enable(activity: AppCompatActivity) {
        // With fitting off, the decor no longer pads content below the bars, so the insets
        // listeners below must do it.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // Only the night bits of uiMode are compared, and only NIGHT_YES counts as dark, so an
        // undefined night mode gets dark icons.
        val isDark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // A light bar appearance means dark icons, so they are turned off when the theme is dark.
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }

    /** Applies combined system + display cutout insets to padding. */
    fun applyContentInsets(view: View) {
        // Example: base top 8 and status bar 24 give top padding 32, and every later dispatch
        // still yields 32.
        val base = PaddingSnapshot.from(view)
        applyInsetsListener(view) { insets ->
            view.setPadding(
                base.left + insets.left,
                base.top + insets.top,
                base.right + insets.right,
                base.bottom + insets.bottom,
            )
        }
    }

    /** Toolbar — extra top padding on top of its base padding; a fixed height grows by the top inset. */
    fun applyToolbarTopInset(toolbar: View) {
        val basePadding = PaddingSnapshot.from(toolbar)
        // Missing layout params read as 0, and MATCH_PARENT or WRAP_CONTENT are negative, so only
        // a positive fixed height is enlarged.
        val baseHeight = toolbar.layoutParams?.height ?: 0
        applyInsetsListener(toolbar) { insets ->
            toolbar.setPadding(
                basePadding.left,
                basePadding.top + insets.top,
                basePadding.right,
                basePadding.bottom,
            )
            if (baseHeight > 0) {
                // Example: a fixed 56px toolbar under a 24px status bar becomes 80px tall, keeping
                // its original content area below the padding.
                toolbar.layoutParams = toolbar.layoutParams.apply {
                    height = baseHeight + insets.top
                }
            }
        }
    }

    /** Fixed header row — extra top + horizontal insets only. */
    fun applyHeaderTopInset(headerContent: View) {
        // Bottom padding keeps its base value, so only the top and horizontal edges move.
        val basePadding = PaddingSnapshot.from(headerContent)
        applyInsetsListener(headerContent) { insets ->
            headerContent.setPadding(
                basePadding.left + insets.left,
                basePadding.top + insets.top,
                basePadding.right + insets.right,
                basePadding.bottom,
            )
        }
    }

    /** Fixed bottom bar — extra bottom inset only. */
    fun applyBottomInset(view: View) {
        val basePadding = PaddingSnapshot.from(view)
        applyInsetsListener(view) { insets ->
            view.setPadding(
                basePadding.left,
                basePadding.top,
                basePadding.right,
                basePadding.bottom + insets.bottom,
            )
        }
    }

    /** Top margin for overlay views below a sibling toolbar. */
    fun applyTopMarginInset(view: View, extraTopPx: Int = 0) {
        // Margins are captured before the listener so each dispatch rebuilds them from the
        // original values.
        val base = MarginSnapshot.from(view)
        applyInsetsListener(view) { insets ->
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams
            // Example: base 16, status bar 24 and extraTopPx 8 give a top margin of 48.
            lp.topMargin = base.top + insets.top + extraTopPx
            view.layoutParams = lp
        }
    }

    /**
     * Views without margin params snapshot as all zeros.
     */
    private data class MarginSnapshot(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        companion object {
            fun from(view: View): MarginSnapshot {
                val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
                return MarginSnapshot(
                    lp?.leftMargin ?: 0,
                    lp?.topMargin ?: 0,
                    lp?.rightMargin ?: 0,
                    lp?.bottomMargin ?: 0,
                )
            }
        }
    }

    /**
     * Map screen: guest banner, top bar and bottom nav take insets via padding; menu button, legend and
     * bottom actions via margins.
     */
    fun applyMapScreenInsets(
        root: View,
        guestBanner: TextView,
        menuButton: View,
        mapTopBar: View,
        legendCard: View,
        bottomActions: List<View>,
        bottomNav: View? = null,
    ) {
        // Every base value is read once, before the root listener exists, so later dispatches
        // start from layout values.
        val menuStartMargin = MarginSnapshot.from(menuButton)
        // ConstraintLayout uses goneTopMargin only when the view's top anchor is GONE, so the
        // inset applies only in that case.
        val menuGoneTopBase = (menuButton.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin ?: 0
        val topBarStartPadding = PaddingSnapshot.from(mapTopBar)
        val topBarGoneTopBase = (mapTopBar.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin ?: 0
        val legendStartMargin = MarginSnapshot.from(legendCard)
        // Keyed by view, so a view listed twice gets one snapshot.
        val bottomStartMargins = bottomActions.associateWith { MarginSnapshot.from(it) }
        val guestBannerPadding = PaddingSnapshot.from(guestBanner)
        val bottomNavPadding = bottomNav?.let { PaddingSnapshot.from(it) }

        // One listener on the root positions all the children from the root's insets.
        applyInsetsListener(root) { insets ->
            guestBanner.setPadding(
                guestBannerPadding.left + insets.left,
                guestBannerPadding.top + insets.top,
                guestBannerPadding.right + insets.right,
                guestBannerPadding.bottom,
            )
            // The normal top margin is reset to its base, so the button clears the status bar only
            // when its anchor above is gone.
            menuButton.layoutParams = (menuButton.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = menuStartMargin.top
                goneTopMargin = menuGoneTopBase + insets.top
            }
            // Only horizontal insets are added here; top clearance comes from goneTopMargin.
            mapTopBar.setPadding(
                topBarStartPadding.left + insets.left,
                topBarStartPadding.top,
                topBarStartPadding.right + insets.right,
                topBarStartPadding.bottom,
            )
            mapTopBar.layoutParams = (mapTopBar.layoutParams as ConstraintLayout.LayoutParams).apply {
                goneTopMargin = topBarGoneTopBase + insets.top
            }
            // The legend shifts right past a left cutout or bar, and its bottom margin is restored
            // to the base value.
            legendCard.layoutParams = (legendCard.layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = legendStartMargin.left + insets.left
                bottomMargin = legendStartMargin.bottom
            }
            // Bottom actions only clear the navigation bar themselves when no visible bottom nav does it
            val navVisible = bottomNav != null && bottomNav.visibility != View.GONE
            // Example: with no visible bottom nav, base bottom 16 and a 48px navigation bar give a
            // bottom margin of 64.
            for (action in bottomActions) {
                val startMargin = bottomStartMargins.getValue(action)
                action.layoutParams = (action.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // The my-location button moves away from the left edge, while every other
                    // action moves away from the right edge.
                    leftMargin = startMargin.left + if (action.id == R.id.fabMyLocation) insets.left else 0
                    rightMargin = startMargin.right + if (action.id != R.id.fabMyLocation) insets.right else 0
                    bottomMargin = startMargin.bottom + if (!navVisible) insets.bottom else 0
                }
            }
            // Visibility is read at each dispatch, so the nav only takes bottom insets while it is
            // shown.
            if (bottomNav != null && bottomNav.visibility != View.GONE) {
                bottomNav.setPadding(
                    (bottomNavPadding ?: PaddingSnapshot.from(bottomNav)).left + insets.left,
                    (bottomNavPadding ?: PaddingSnapshot.from(bottomNav)).top,
                    (bottomNavPadding ?: PaddingSnapshot.from(bottomNav)).right + insets.right,
                    (bottomNavPadding ?: PaddingSnapshot.from(bottomNav)).bottom + insets.bottom,
                )
            }
        }
    }

    private fun applyInsetsListener(view: View, onInsets: (Insets) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            onInsets(
                Insets(
                    left = maxOf(systemBars.left, cutout.left),
                    top = maxOf(systemBars.top, cutout.top),
                    right = maxOf(systemBars.right, cutout.right),
                    bottom = maxOf(systemBars.bottom, cutout.bottom),
                ),
            )
            // Returned unconsumed so descendant views still receive the same insets.
            windowInsets
        }
        // Requests a fresh dispatch so the listener runs even if insets were delivered before it
        // was attached.
        ViewCompat.requestApplyInsets(view)
    }
}
