package de.rendavia.mticket.model.ticket.security

import android.content.Context
import android.graphics.Bitmap

import java.time.Instant
import java.util.Date

/**
 * Instances of TicketSecurityProvider shall never be null.
 */
interface TicketSecurityProvider {
    /**
     * @return name of the provider
     */
    val providerName: String
    val securityLevel: SecurityLevel
    val isInitialisationDone: Boolean
    /**
     * @return device identifier or null
     */
    val deviceIdentifier: String?

    /**
     * @return date when certificate expires or null
     */
    val certificateExpirationDate: Date?

    /**
     * @return version of the library or null
     */
    val libVersion: String?

    /**
     * Call during application startup to initialise the secure backend.
     */
    fun startInitialisation(context: Context)

    /**
     * Call this function when the application is in foreground and an Activity is visible in
     * order to possibly create a new certificate or renew an existing certificate.
     *
     * @param context the context of the calling Activity (for dialogs and such)
     * @param minTicketValidityBegin start of validity time frame (at least one valid ticket's begin date)
     * @param maxTicketValidityEnd end of validity time frame (at least one valid ticket's end date)
     */
    fun makeReadyToSecure(context: Context, minTicketValidityBegin: Instant, maxTicketValidityEnd: Instant)

    /**
     * Called to transform the aztec string into a secured aztec string.
     * This needs to be implement in order to show a secured aztec code.
     *
     * @param context context
     * @param aztecContent  aztec code to be secured
     * @param random carrier content in order to lock on the ticket, or null
     * @return Bitmap with image
     */
    fun getSecuredTicketBitmap(context: Context, aztecContent: String?, random: String?): Bitmap?
    fun addInitialisationListener(listener: TicketSecurityInitialisationListener): Boolean
    /**
     * Unlike addInitialisationListener, this accepts null.
     */
    fun removeInitialisationListener(listener: TicketSecurityInitialisationListener?): Boolean
    /**
     * The ready-to-secure listeners are separate from the initialisation listeners. Each pair has
     * its own add and remove.
     */
    fun addReadyToSecureListener(listener: TicketSecurityReadyToSecureListener): Boolean
    fun removeReadyToSecureListener(listener: TicketSecurityReadyToSecureListener): Boolean
}
