/*
 * Runs the ticket screen for one purchase id: it loads the ticket meta from its repository, then
 * the ticket, and pushes the template and the aztec code to the view. Loading is chained through
 * callbacks. loadTicket triggers onTicketMetaLoaded, that triggers onTicketLoaded, and that calls
 * checkTicketSecurityProvider, which ends in updateTicketTemplateView. The ticket and ticketMeta
 * fields are the shared state, filled only by those callbacks. Activating the return trip goes
 * through the storage helper, and onTicketMetaUpdated then redraws the code with the same security
 * check.
 */
package de.rendavia.mticket.ticket

import android.content.Context

import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.core.ui.ResourceText
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticket.BaseTicket
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate
import de.rendavia.mticket.model.ticket.action.TicketAction
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import de.rendavia.mticket.model.ticket.security.TicketSecurityReadyToSecureListener
import de.rendavia.mticket.model.ticket.ticketstate.TicketState
import de.rendavia.mticket.peer.ticket.TicketGetCallback
import de.rendavia.mticket.peer.ticket.TicketMetaGetCallback
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryWrapper
import de.rendavia.mticket.peer.ticket.TicketMetaUpdateCallback
import de.rendavia.mticket.peer.ticket.TicketRepositoryWrapper
import de.rentero.mobile.android.R

import java.time.Instant

class RenteroTicketPresenter(
    private val view: TicketView,
    private val context: Context,
    private val purchaseId: String,
    private val ticketMetaRepository: TicketMetaRepositoryWrapper,
    private val ticketRepository: TicketRepositoryWrapper,
    private val networkTimeUtils: NetworkTimeUtils,
) : TicketPresenter,
    TicketMetaGetCallback,
    TicketMetaUpdateCallback,
    TicketGetCallback {

    /**
     * Both stay null until their repository callbacks run, so every action that needs them checks
     * for null first.
     */
    private var ticket: BaseTicket? = null
    private var ticketMeta: BaseTicketMeta? = null

    override fun getPurchaseIdForReceipt(): String {
        return purchaseId
    }

    override fun getTicketMeta(): BaseTicketMeta? {
        return ticketMeta
    }

    override fun getTicketTemplate(): BaseTicketTemplate? {
        return ticket?.getTemplateObject()
    }

    override fun getRebuyNextAction(): TicketAction? {
        return ticketMeta?.rebuyNextAction
    }

    /**
     * Returns false until the meta is loaded, and also when the backend lacks the feature, the
     * meta is an external entitlement, or it has no purchase id.
     */
    override fun isRequestReceiptPossible(): Boolean {
        return (
            BackendManager.getActiveBackend().hasFeatureRequestReceipt() &&
                ticketMeta != null &&
                !ticketMeta!!.isExternalEntitlement &&
                ticketMeta!!.getPurchaseId() != null
            )
    }

    /**
     * Same pattern as the receipt check, but the final condition is the meta's own canBuyAgain.
     */
    override fun isBuyAgainPossible(): Boolean {
        return (
            BackendManager.getActiveBackend().hasFeatureBuyAgain() &&
                ticketMeta != null &&
                !ticketMeta!!.isExternalEntitlement &&
                ticketMeta!!.canBuyAgain()
            )
    }

    override fun loadTicket() {
        loadTicketMetaFromDb(purchaseId)
    }

    /**
     * The loading state switched on here is cleared in onTicketMetaUpdated, because this presenter
     * is passed to the helper as the update callback together with the current network date.
     */
    override fun activateReturnTrip() {
        view.setActivationLoading(true)
        val mainComponent = MainComponentLocator.getMainComponent(context)
        mainComponent.ticketStorageHelper.activateReturnTrip(
            this,
            ticketMeta,
            networkTimeUtils.getCurrentDate(),
        )
    }

    /**
     * Does nothing until both meta and ticket have been loaded.
     */
    override fun tryUpdateTicketTemplate() {
        val ticketMeta = ticketMeta ?: return
        val ticket = ticket ?: return
        checkTicketSecurityProvider(ticketMeta, ticket)
    }

    private fun loadTicketMetaFromDb(purchaseId: String) {
        ticketMetaRepository.getTicketByPurchaseId(purchaseId, this)
    }

    /**
     * The meta is stored before the ticket is requested, so onTicketLoaded can find it. An expired
     * template only shows the error dialog and loading still continues. A missing meta closes the
     * screen.
     */
    override fun onTicketMetaLoaded(baseTicketMeta: BaseTicketMeta?) {
        ticketMeta = baseTicketMeta
        if (ticketMeta != null) {
            if (ticketMeta!!.isTemplateExpired(context)) {
                // the ticket template has expired
                view.showErrorDialog(ResourceText(R.string.eos_ms_ticket_expired), true)
            }

            loadTicketFromDb(purchaseId)
        } else {
            LogCat.e(TAG, "onCreate() TicketId $purchaseId not found in Table ticket_meta")

            // ticketmeta == null
            view.finish()
        }
    }

    private fun loadTicketFromDb(purchaseId: String) {
        ticketRepository.getTicketById(purchaseId, this)
    }

    /**
     * The ticket is stored even when it is null. If the template is missing, setTemplate is
     * skipped but the security check and redraw still run.
     */
    override fun onTicketLoaded(ticket: BaseTicket?) {
        this.ticket = ticket
        if (ticket == null) {
            LogCat.e(TAG, "TicketId $purchaseId not found in Table ticket")

            // ticket == null
            view.finish()
        } else {
            // if the meta is loaded as well
            val ticketMeta = ticketMeta
            if (ticketMeta != null) {
                // set the ticket meta controller ui ...
                val ticketTemplate: BaseTicketTemplate? = ticket.getTemplateObject()
                if (ticketTemplate != null) {
                    view.setTemplate(ticketMeta, ticketTemplate)
                }

                checkTicketSecurityProvider(ticketMeta, ticket)
            }
        }
    }

    /**
     * Loading is always turned off. The code is redrawn only on success and only when both objects
     * are loaded.
     */
    override fun onTicketMetaUpdated(success: Boolean) {
        view.setActivationLoading(false)
        if (success && ticketMeta != null && ticket != null) {
            checkTicketSecurityProvider(ticketMeta!!, ticket!!)
        }
    }

    /**
     * Repeats the expiry check from onTicketMetaLoaded each time the screen resumes, because the
     * template can expire while the screen is in the background.
     */
    override fun onResume() {
        val ticketMeta = ticketMeta
        if (ticketMeta != null && ticketMeta.isTemplateExpired(context)) {
            // the ticket template has expired
            view.showErrorDialog(ResourceText(R.string.eos_ms_ticket_expired), true)
        }
    }

    /**
     * Prepares the security provider if needed, then updates the Template UI w/ current aztec code
     *
     * @param ticketMeta
     * @param ticket
     */
    private fun checkTicketSecurityProvider(ticketMeta: BaseTicketMeta, ticket: BaseTicket) {
        val activeBackend = BackendManager.getActiveBackend()
        val securityProvider: TicketSecurityProvider? =
            activeBackend.getTicketSecurityProvider(context)
        // Both bounds are stored as epoch milliseconds and are converted to Instant for the
        // provider.
        val validityBegin: Instant = Instant.ofEpochMilli(ticketMeta.validityBegin)

        // Wir übergeben die effectiveTemplateExpiredTime, nicht die effectiveExpiredTime.
        val effectiveTemplateTime: Instant =
            Instant.ofEpochMilli(ticketMeta.effectiveTemplateExpiredTime)

        /*
                    In theory, we might need to check before if the feature is getting enabled, as we don't want to
                    update the render data too often. But this would imply some kind of "update render data forced"
                    functionality in the security provider.
                     */
        if (securityProvider == null || !ticketMeta.isTicketSecurityEnabled) {
            // dann Aztec-Code direkt neu anzeigen
            updateTicketTemplateView(ticketMeta, ticket)
        } else {
            // The listener unregisters itself after either outcome, so it handles a single result
            // and is not left attached to the provider.
            val readyToSecureListener: TicketSecurityReadyToSecureListener =
                object : TicketSecurityReadyToSecureListener {
                    override fun onReadyToSecureSuccessful() {
                        // Anschließend Aztec-Code neu anzeigen
                        updateTicketTemplateView(ticketMeta, ticket)
                        securityProvider.removeReadyToSecureListener(this)
                    }

                    // Hides the loading indicator and shows, for example, "Name: timeout (code:5)"
                    // when providerName is "Name", the message is "timeout" and the code is 5.
                    override fun onReadyToSecureFailed(errorCode: Int, errorMessage: String) {
                        view.showLoading(false)
                        view.showErrorDialog(
                            LiteralText(securityProvider.providerName + ": " + errorMessage + " (code:" + errorCode + ")"),
                            true,
                        )
                        securityProvider.removeReadyToSecureListener(this)
                    }
                }

            // add our ready-to-secure-listener ...
            securityProvider.addReadyToSecureListener(readyToSecureListener)

            // prepare the ticket (the ready-to-secure-listener will be called if finished)
            view.showLoading(true)
            // Loading stays visible until one of the listener methods runs; the success path hides
            // it in updateTicketTemplateView.
            securityProvider.makeReadyToSecure(context, validityBegin, effectiveTemplateTime)
        }
    }

    /**
     * Updates the Template UI w/ current aztec code
     *
     * @param ticketMeta
     * @param ticket
     */
    private fun updateTicketTemplateView(ticketMeta: BaseTicketMeta, ticket: BaseTicket) {
        // Hides loading first, so the indicator clears even when there is no template to draw.
        view.showLoading(false)
        val ticketTemplate: BaseTicketTemplate? = ticket.getTemplateObject()
        if (ticketTemplate != null) {
            // The aztec content may be null and is passed to the view unchanged.
            val content: String? = ticket.aztecContent
            view.updateTicketTemplate(ticketMeta, ticketTemplate, content)
            // The warn time comes from the template header. Activation is then judged against the
            // field this.ticketMeta, not the parameter.
            val ticketState: TicketState =
                ticketMeta.getTicketState(context, ticketTemplate.getContent().getHeader().warnTime)
            view.setActivationPossible(ticketState.isActivationPossible(this.ticketMeta))
        }
    }

    companion object {
        /**
         * Log tag used for the not-found errors.
         */
        private const val TAG = "RenteroTicketPresenter"
    }
}
