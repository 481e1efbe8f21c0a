/*
 * Creates each design-system view in a ContextThemeWrapper with Theme_EosUi, sets properties the
 * way screens do, and checks what the getters and child views then show. Besides plain text round
 * trips, the tests cover several cases: blank texts hiding their views, a ticket row swapping its
 * avatar by state, and an accessory view inflated from attributes or switched between types. They
 * also cover an avatar stack replaced by a new list and a station result that draws a signet from
 * its type.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The design-system views the shop's screens are built from, created in the design-system theme.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EosUiViewsTest {

    /**
     * The views resolve attributes from the design-system theme, so they are built in a context
     * wrapped with Theme_EosUi instead of the bare application context.
     */
    private val context: Context =
        ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.Theme_EosUi)

    @Test
    fun buttonsListItemsAndInputsShowWhatTheScreensSet() {
        val button = EosUiButton(context)
        button.text = "Buy"
        assertEquals("Buy", button.text.toString())
        button.isLoading = true

        val item = EosUiListItem(context)
        item.headlineText = "Monthly ticket"
        assertEquals("Monthly ticket", item.headlineText.toString())
        item.hasBorder = true

        val input = EosUiTextInput(context)
        input.text = "erika@example.org"
        assertEquals("erika@example.org", input.text.toString())

        val password = EosUiInputPassword(context)
        password.passwordRequirementsText = "at least 8 characters"
        assertEquals("at least 8 characters", password.passwordRequirementsText.toString())
    }

    @Test
    fun blankTextsAreHidden() {
        val divider = EosUiDivider(context)
        // Whitespace only counts as blank, so the divider's text view is hidden rather than
        // showing empty space.
        divider.text = "  "
        assertEquals(View.GONE, divider.findViewById<View>(R.id.divider_text_text).visibility)

        val password = EosUiInputPassword(context)
        password.passwordRequirementsText = ""
        // An empty requirements text hides the password strength indicator's text view.
        assertEquals(View.GONE, password.findViewById<View>(R.id.eos_ui_password_strength_indicator_text).visibility)
    }

    @Test
    fun ticketRowShowsItsStateInsteadOfTheTicketsAvatarWhileNotUsable() {
        val ticket = EosUiTicket(context)
        val initials = AvatarData.Initials("ET")
        ticket.avatarData = initials
        ticket.headlineText = "EinzelTicket"

        // In ACTIVE the ticket's own avatar data is shown unchanged.
        ticket.ticketState = EosUiTicket.TicketState.ACTIVE
        assertEquals(initials, ticket.avatar.avatarData)

        val downloading = ColorDrawable(Color.BLUE)
        ticket.downloadingIcon = downloading
        // While downloading, the avatar shows an Icon wrapping the downloadingIcon drawable
        // instead of the initials.
        ticket.ticketState = EosUiTicket.TicketState.DOWNLOADING
        assertEquals(AvatarData.Icon(downloading), ticket.avatar.avatarData)

        ticket.ticketState = EosUiTicket.TicketState.BUY_AGAIN
        // Leaving the downloading state restores the initials, and the headline is kept through
        // every state change.
        assertEquals(initials, ticket.avatar.avatarData)
        assertEquals("EinzelTicket", ticket.headlineText.toString())
    }

    @Test
    fun accessoryViewInflatedAsIconShowsAnIcon() {
        // An attribute set with the type given as a string imitates inflation from XML.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.eosUiAccessoryViewType, EosUiAccessoryView.TYPE_ICON.toString())
            .build()
        val accessory = EosUiAccessoryView(context, attrs)
        assertEquals(EosUiAccessoryView.TYPE_ICON, accessory.type)
        assertEquals(View.VISIBLE, accessory.visibility)
    }

    @Test
    fun accessoryViewSwitchedFromFavouriteBackToIconShowsItsIcon() {
        val accessory = EosUiAccessoryView(context)
        accessory.type = EosUiAccessoryView.TYPE_FAVORITE
        val icon = ColorDrawable(Color.RED)
        // The icon is set while the type is favourite, and it must still be on the icon's
        // ImageView after switching back to TYPE_ICON.
        accessory.iconDrawable = icon
        accessory.type = EosUiAccessoryView.TYPE_ICON
        assertSame(icon, accessory.findViewById<ImageView>(R.id.eos_ui_accessory_view_icon).drawable)
    }

    @Test
    fun avatarStackShowsOnlyTheAvatarsOfTheListSetLast() {
        val stack = EosUiAvatarStack(context)
        stack.avatarStack = listOf(AvatarData.Initials("AB"), AvatarData.Initials("CD"))
        // The second assignment replaces the first list instead of adding to it, leaving one child
        // view holding only EF.
        stack.avatarStack = listOf(AvatarData.Initials("EF"))
        assertEquals(1, stack.childCount)
        assertEquals(listOf(AvatarData.Initials("EF")), stack.avatarStackViews.map { it.avatarData })
    }

    @Test
    fun stationSearchResultShowsTheUBahnSignetForTheUBahnType() {
        val result = EosUiStationSearchResult(context)
        result.signets = listOf(EosUiStationSearchResult.U_BAHN)
        val signet = result.findViewById<ViewGroup>(R.id.eos_ui_station_result_signet_container).getChildAt(0)
        // The shadow records which drawable resource the signet's background was created from,
        // which identifies the U-Bahn signet.
        assertEquals(R.drawable.eos_ui_ic_signet_ubahn, shadowOf(signet.background).createdFromResId)
    }
}
