package de.rendavia.mobility.ticket.api

import android.content.Intent

/**
 * Kept for existing callers. Every default method only delegates to the abstract overloads that
 * also take onPrimaryColor.
 */
@Deprecated(message = "use TicketIntentProvider", replaceWith = ReplaceWith("TicketIntentProvider", "de.rendavia.mobility.ticket.api.TicketIntentProvider"))
interface ShowTicketUseCase {

    /**
     * Gets an Intent to display the ticket specified by the given ticketId to the user. The
     * Activity must be capable of displaying the ticket to the user as requested by the caller
     *
     * @param sourceKey identifies a backend. This way the Activity has to properly process the
     * ticketId as it is backend specific.
     *
     * @param ticketId identifies a specific ticket within the scope of the sourceKey.
     *
     * @param themeColor allows the Activity to customize non-predefined objects on demand. Defaults
     * to null
     *
     *
     * Most objects of the Activity with layouts staying constant, may also be changed in color
     * during runtime, we expect.
     *
     * The interface/theme of the Activity is mainly controlled by the current phone theme chosen by
     * the user and the current customization provided by the host app. Therefore we do
     * not expect the color parameter to change the interface significantly. E.g. an Activity might
     * only change the color around the barcode or QR code. An Activity might never use the themeColor
     * or only for certain objects. An Activity may refuse to be launched:
     *
     * - if the sourceKey is unknown to it
     * - if it is not capable of displaying the ticket in the way specified
     * - if it cannot be theme-ed
     *
     * As we do not have an exact list of the theme-able objects, the Activity shall just theme objects
     * that fits into the interface like the QR code etc. We want neither to theme the background
     * color nor objects outside the page container, like the infoList etc. From the list of objects
     * not changed color during runtime we leave out the QR code.
     *
     * Here the list of objects themed as an example:
     *
     * - QR code color
     * - Color of barcode and numbers
     *
     * Explicitly we will not theme
     *
     * - "Support" box color
     * - "Buy" box color
     * - "Important note" box color
     * - infoList color
     * - Button colors
     * - Background color of page container
     *
     */
    @Suppress("DEPRECATION")
    @Deprecated(message = "use showNativeTicket", replaceWith = ReplaceWith("showNativeTicket(sourceKey, ticketId, themeColor, onPrimaryColor)"))
    operator fun invoke(sourceKey: String, ticketId: String, themeColor: Int? = null): Intent {
        // themeColor becomes primaryColor and onPrimaryColor is null, so older callers set only
        // the primary color.
        return showNativeTicket(sourceKey, ticketId, themeColor, null)
    }

    /**
     * Implementations must provide this. The deprecated invoke has no display logic of its own.
     */
    fun showNativeTicket(sourceKey: String, ticketId: String, primaryColor: Int? = null, onPrimaryColor: Int? = null): Intent

    /**
     * Gets an Intent to display the ticket specified by the given ticketId, to the user via WebView.
     * The Activity must be capable of displaying the ticket to the user as requested by the caller.
     * A successful launch of the intent will result in the user leaving our app - the web activity
     * will be in the foreground. Developers should be informed about this behaviour.
     *
     * @param ticketId identifies a specific ticket within the scope of the sourceKey.
     *
     */
    @Deprecated("use new method", ReplaceWith("showWebViewTicket(sourceKey, ticketId, themeColor, onPrimaryColor)"))
    fun showWebViewTicket(sourceKey: String, ticketId: String, themeColor: Int? = null): Intent {
        // Passing four arguments resolves to the abstract overload rather than back to this
        // method, so the call does not recurse. onPrimaryColor is always null here.
        return showWebViewTicket(sourceKey, ticketId, themeColor, null)
    }

    /**
     * Implementations must provide this. The three-argument showWebViewTicket always calls it with
     * a null onPrimaryColor.
     */
    fun showWebViewTicket(sourceKey: String, ticketId: String, primaryColor: Int? = null, onPrimaryColor: Int? = null): Intent
}
