/*
 * Drives the social screens against the test server, whose store the tests both seed and inspect:
 * friend search and requests, the public profile's friend button, and notifications. Helpers sign
 * users in and out through the real screens, read row texts back from containers, and write friend
 * requests straight into the store. The seeded store has moder as a friend of admin only and one
 * notification for olena. Each test checks both the screen and the store after each step.
 */
package com.zenmetix.mobilitymap

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmetix.mobilitymap.stubserver.Friendship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialTest : AppTest() {
    /**
     * Clears the announcement first; the password is the username plus 123, the same pattern
     * switchUser types.
     */
    private fun enter(user: String) {
        server.store.announcement = null
        signIn(user, "${user}123")
    }

    private fun str(id: Int) = app.activity.getString(id)
    private fun text(id: Int) = app.view<TextView>(id).text.toString()

    /**
     * Opens the profile tab, then its friends sub-tab found by its label; the driver is returned
     * so callers can chain a wait.
     */
    private fun friendsTab(): AppDriver = app.nav("nav_profile").click(str(R.string.friends_tab))

    /** The "@username" texts of a list's rows. */
    private fun usernames(containerId: Int): List<String> {
        val list = app.activity.findViewById<ViewGroup>(containerId)
        // Rows come in container order, so comparisons with listOf depend on that order; each
        // child must hold a tvFriendUsername view.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvFriendUsername).text.toString() }
    }

    private fun switchUser(user: String) {
        // Waits for the login screen before typing, as the inputs exist only there; unlike enter,
        // the announcement is left alone.
        app.nav("nav_settings").click(R.id.logoutBtn).waitUntil("the login form") { activity is LoginActivity }
        app.type(R.id.usernameInput, user).type(R.id.passwordInput, "${user}123").click(R.id.loginBtn)
        app.waitUntil("the map") { activity is MainActivity }
    }

    /** A friend request as the server makes it when [from] asks [to]. */
    private fun requestFrom(from: String, to: String) = synchronized(server.store) {
        val s = server.store
        val a = s.user(from)!!
        val f = Friendship(s.newId(), a.id, s.user(to)!!.id)
        s.friendships += f
        s.notify(s.user(to)!!, "friend_request", "notify_friend_request", "user" to "${a.displayName} (@${a.username})",
            metadata = mutableMapOf("friendshipId" to f.id, "kind" to "friend_request"))
    }

    private fun search(query: String): AppDriver {
        // Opens the search field only when it is hidden, then submits the query.
        if (!app.view<View>(R.id.etFriendsSearch).isShown) app.click(R.id.btnFriendsSearchToggle)
        return app.type(R.id.etFriendsSearch, query).click(R.id.btnFriendsSearch)
    }

    /** Found by @username, asked from the public profile; the other one accepts in Friends; both list each other. */
    @Test
    fun friendFoundByUsernameAskedAndAcceptedInFriends() {
        enter("olena")
        friendsTab()
        search("@moder").waitUntil("the public profile") { activity is PublicUserActivity && text(R.id.tvPublicUserUsername) == "@moder" }
        app.click(R.id.btnPublicFriendAction).waitUntil("sent") { text(R.id.tvPublicFriendStatus) == str(R.string.friend_pending_out) }
        app.click(R.id.btnPublicUserBack)

        switchUser("moder")
        friendsTab().waitUntil("the request") { usernames(R.id.friendsIncomingContainer) == listOf("@olena") }
        app.click(R.id.btnAcceptFriend).waitUntil("accepted") { usernames(R.id.friendsIncomingContainer).isEmpty() }
        // Sorted because only membership counts: the seeded admin plus olena.
        assertEquals(listOf("@admin", "@olena"), usernames(R.id.friendsListContainer).sorted())

        switchUser("olena")
        friendsTab().waitUntil("the friend") { usernames(R.id.friendsListContainer) == listOf("@moder") }
    }

    /** A friend's public profile shows the stats; remove (after confirming), add again and cancel; the list follows. */
    @Test
    fun publicProfileRemovesAddsAndCancels() {
        enter("moder")
        friendsTab().waitUntil("the friends") { usernames(R.id.friendsListContainer) == listOf("@admin") }
        app.click(R.id.friendRowMain).waitUntil("the public profile") { activity is PublicUserActivity && text(R.id.tvPublicUserName) == "Адміністратор" }
        // The stats are compared with what the store computes, whatever the seed holds.
        val stats = server.store.stats(server.store.user("admin")!!)
        assertEquals(stats["segmentsAdded"].toString(), text(R.id.tvPublicStatSegments))
        assertEquals(stats["commentsPosted"].toString(), text(R.id.tvPublicStatComments))

        // Declining the confirmation keeps the friendship, so the store still has one row.
        app.click(R.id.btnPublicFriendAction).answer("negative")
        assertEquals(1, server.store.friendships.size)
        app.click(R.id.btnPublicFriendAction).answer("positive")
            .waitUntil("removed") { text(R.id.btnPublicFriendAction) == str(R.string.friend_add) }
        app.click(R.id.btnPublicFriendAction).waitUntil("sent") { text(R.id.btnPublicFriendAction) == str(R.string.friend_cancel_request) }
        app.click(R.id.btnPublicFriendAction).waitUntil("cancelled") { text(R.id.btnPublicFriendAction) == str(R.string.friend_add) }
        // Both removing and cancelling delete the store row rather than changing its status.
        assertTrue(server.store.friendships.isEmpty())

        // The reloaded list is empty because admin was moder's only friend.
        app.click(R.id.btnPublicUserBack).waitUntil("the list reloaded") { view<View>(R.id.tvFriendsEmpty).isShown }
    }

    /** Friend search and request refusals: too short, unknown username, and a request where one already exists. */
    @Test
    fun friendSearchAndRequestRefusals() {
        enter("olena")
        friendsTab()
        // There is no wait here, so the too-short message must be set as soon as search is
        // clicked.
        search("@ab")
        assertEquals(str(R.string.friends_search_short), text(R.id.tvFriendsSearchStatus))
        search("@nobody").waitUntil("not found") { text(R.id.tvFriendsSearchStatus) == str(R.string.friends_not_found) }
        search("@moder").waitUntil("the public profile") { activity is PublicUserActivity && text(R.id.btnPublicFriendAction) == str(R.string.friend_add) }
        // Moder's request is made behind the app's back while the profile still offers add, so the
        // app's own request meets an existing one.
        requestFrom("moder", "olena")
        app.click(R.id.btnPublicFriendAction).waitUntil("refused") { toast() == server.store.text("duplicate", "uk") }
        // There are two rows, the seeded moder–admin one and requestFrom's; the refused request
        // added none.
        assertEquals(2, server.store.friendships.size)
    }

    /** The tab's badge, the list, accept a request from its card, delete one, clear all. */
    @Test
    fun notificationsTabBadgeAcceptDeleteAndClearAll() {
        // These two plus the seeded one make the three cards awaited below.
        requestFrom("moder", "olena")
        synchronized(server.store) { server.store.notify(server.store.user("olena")!!, "info", "saved") }
        enter("olena")
        val nav = app.activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
        app.waitUntil("the badge") { nav.getBadge(R.id.nav_notifications)?.isVisible == true }
        val cards = app.activity.findViewById<LinearLayout>(R.id.notificationsContainer)
        app.nav("nav_notifications").waitUntil("the list") { cards.childCount == 3 }
        app.waitUntil("the badge gone") { nav.getBadge(R.id.nav_notifications)?.isVisible != true }

        // Accepting on the card removes that card, taking the count from three to two, and accepts
        // the newest friendship, the one requestFrom added.
        app.click(R.id.btnNotifAcceptFriend).waitUntil("accepted") { cards.childCount == 2 }
        assertEquals("accepted", server.store.friendships.last().status)
        // The confirmed delete also removes the stored row, leaving one for user id 3.
        app.tap(cards.getChildAt(0).findViewById(R.id.btnDeleteNotif)).answer("positive").waitUntil("deleted") { cards.childCount == 1 }
        assertEquals(1, server.store.notifications.count { it.userId == 3 })
        app.click(R.id.btnClearAllNotifications).answer("positive")
            .waitUntil("cleared") { toast() == str(R.string.all_notifications_deleted) }
        assertTrue(app.view<View>(R.id.tvNotificationsEmpty).isShown)
        assertTrue(server.store.notifications.none { it.userId == 3 })
    }

    /** NotificationsActivity opened on its own lists them and marks them read: the tab's badge goes. */
    @Test
    fun notificationsActivityListsAndMarksRead() {
        enter("olena")
        val nav = app.activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
        app.waitUntil("the badge") { nav.getBadge(R.id.nav_notifications)?.isVisible == true }
        // Opened directly rather than from the tab, the list shows just the seeded card.
        app.open(NotificationsActivity::class.java).waitUntil("the list") { activity.findViewById<LinearLayout>(R.id.notificationsContainer).childCount == 1 }
        assertEquals(server.store.notifications.single { it.userId == 3 }.message, text(R.id.tvNotifMessage))
        app.back().waitUntil("back on the map") { activity is MainActivity }
        // Back on the map, the badge is gone because opening the activity marked the notification
        // read.
        app.waitUntil("the badge gone") { nav.getBadge(R.id.nav_notifications)?.isVisible != true }
        assertFalse(app.view<View>(R.id.notificationsPanel).isShown)
    }
}
