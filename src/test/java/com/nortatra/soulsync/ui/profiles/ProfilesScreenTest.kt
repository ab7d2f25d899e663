/*
 * Drives the client list and a client's detail page through the app's root screen, then checks
 * both what the UI shows and what lands in the shared ProfileStore, PlaylistStore and AppRouter.
 * Each test seeds those singletons before setContent so the first frame already reflects them, and
 * it reads them again after each tap. AppRouter keeps its tab, its per-tab back stacks and its
 * paywall hook between tests, so freshRouter resets it before each test.
 */
package com.nortatra.soulsync.ui.profiles

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.PurchaseAccess
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.Tab
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.RootScreen
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Purchases
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilesScreenTest {
    /**
     * The activity rule supplies a real Activity, which the email and dialer test needs so that it
     * can read the activities it starts through Robolectric's shadow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun freshRouter() {
        // Start on the users tab with every tab's stack empty, so that the root screen opens on
        // the client list and no route pushed by an earlier test is left behind.
        AppRouter.tab = Tab.USERS
        Tab.entries.forEach { AppRouter.stack(it).clear() }
    }

    /**
     * Picks the i-th editable text node in semantics order, so the index depends on what the
     * screen shows at that moment: in the add form 0 is the name and 1 the email, while on the
     * list with four clients 0 is the search field.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun addFindOpenEditAndDeleteAClient() {
        // Three clients seeded before the fourth is added, so that the list crosses from three to
        // four and the search field appears.
        listOf("Bob", "Cara", "Dan").forEach { ProfileStore.create(it) }
        compose.setContent { RootScreen() }

        compose.onNodeWithContentDescription("Add client").performClick()
        field(0).performTextInput("Anna Lee")
        field(1).performTextInput("anna@example.com")
        compose.onNodeWithText("Save").performClick()
        // single() also proves that exactly one client was saved under that name.
        val anna = ProfileStore.profiles.single { it.name == "Anna Lee" }
        assertEquals("anna@example.com", anna.email)

        // Four clients: the search field shows.
        field(0).performTextInput("ann")
        // Filtering by "ann" removes Bob, which shows the search field is live.
        compose.onNodeWithText("Bob").assertDoesNotExist()
        // With three clients left the field hides, and its query no longer filters.
        compose.runOnIdle { ProfileStore.delete(ProfileStore.profiles.single { it.name == "Dan" }) }
        // Deleting Dan inside runOnIdle changes the store on the UI thread; Bob returning proves
        // the hidden field's leftover "ann" query is ignored.
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("Anna Lee").performClick()
        // Tapping a row pushes the detail route for that client's id onto the current tab's stack.
        assertEquals(Route.ProfileDetail(anna.id), AppRouter.currentStack.last())
        compose.onNodeWithText("History").assertExists()

        compose.onAllNodes(hasClickAction())[1].performClick()   // the top bar's menu button
        compose.onNodeWithText("Edit client").performClick()
        // The edit form carries this note, which tells the maintainer that it is the edit form and
        // not the add form that is open.
        compose.onNodeWithText("Changes show on all of this client's playlists.").assertExists()
        field(0).performTextClearance()
        field(0).performTextInput("Anna Berg")
        compose.onNodeWithText("Save").performClick()
        // The rename is written through to the store and shown on the detail page at once.
        assertEquals("Anna Berg", ProfileStore.profile(anna.id)?.name)
        compose.onNodeWithText("Anna Berg").assertExists()

        compose.onAllNodes(hasClickAction())[1].performClick()
        compose.onNodeWithText("Delete client").performClick()
        // Nothing is deleted until the dialog is confirmed.
        assertEquals("Anna Berg", ProfileStore.profile(anna.id)?.name)
        // More than one node carries the "Delete client" label, so the click-action matcher
        // singles out the dialog's confirm button.
        compose.onNode(hasText("Delete client") and hasClickAction()).performClick()
        assertNull(ProfileStore.profile(anna.id))
        // Deleting the open client pops its detail route, which leaves the stack empty and the
        // list showing again.
        assertEquals(0, AppRouter.currentStack.size)
        compose.onNodeWithText("Bob").assertExists()
    }

    @Test
    fun newPlaylistForTheClientNeedsAccessAndLandsInItsHistory() {
        val id = ProfileStore.create("Anna")
        var paywall = 0
        // Counts paywall launches in place of a real purchase screen; the first tap without access
        // must bump it to 1.
        AppRouter.paywallLauncher = { paywall++ }
        AppRouter.openProfile(id)
        compose.setContent { RootScreen() }

        compose.onNodeWithText("New playlist").performClick()
        assertEquals(1, paywall)
        // Without access the new-playlist form never opens.
        compose.onNodeWithText("Playlist name").assertDoesNotExist()

        // Gives the shared Purchases instance customer info that holds the app's entitlement with
        // a set expiry, so that the second tap counts as having access.
        Purchases.sharedInstance.customerInfo = CustomerInfo(EntitlementInfos(mapOf(
            PurchaseAccess.ENTITLEMENT_ID to EntitlementInfo(Date(4_102_444_800_000), false))), null)
        compose.onNodeWithText("New playlist").performClick()
        field(0).performTextInput("Morning")
        compose.onNodeWithText("Save").performClick()
        val made = PlaylistStore.playlistsForProfile(id).single()
        assertEquals("Morning", made.name)
        // Saving both creates the playlist for this client and opens it on top of the profile
        // route.
        assertEquals(Route.PlaylistDetail(made.id), AppRouter.currentStack.last())

        compose.runOnIdle { AppRouter.pop() }
        compose.onNodeWithText("Morning").assertExists()
        // Popping back to the profile shows the new playlist in its history and a count line that
        // counts it.
        compose.onNodeWithText("Playlists: 1 · Anna").assertExists()
    }

    @Test
    fun emailAndCallOpenTheMailAppAndTheDialer() {
        // The phone is stored with spaces, brackets and dashes, as a user would type it.
        val id = ProfileStore.create("Anna", email = "anna@example.com", phone = "+1 (555) 010-2030")
        AppRouter.openProfile(id)
        compose.setContent { RootScreen() }
        // The Robolectric shadow of the activity records each intent it starts, and
        // nextStartedActivity takes them in order.
        val activity = shadowOf(compose.activity)

        compose.onNodeWithText("anna@example.com").performClick()
        val mail = activity.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:anna@example.com", mail.dataString)

        compose.onNodeWithText("+1 (555) 010-2030").performClick()
        val dial = activity.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dialer URI keeps only the plus sign and the digits of the shown number, so "+1 (555)
        // 010-2030" becomes "tel:+15550102030".
        assertEquals("tel:+15550102030", dial.dataString)
    }
}
