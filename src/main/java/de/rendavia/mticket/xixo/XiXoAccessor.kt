package de.rendavia.mticket.xixo

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LifecycleOwner

import de.rendavia.bestprice.model.BestPriceJourney
import de.rendavia.mticket.RenteroLibraryNavigationDrawerHandler
import de.rendavia.mticket.RenteroLibraryTabBarHandler
import de.rendavia.mticket.XiXoCheckInStateListener
import de.rendavia.mticket.XiXoFeatureProvider
import de.rendavia.mticket.XiXoTicketOverview
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate
import de.rendavia.mticket.ticket.TicketPresenter
import de.rendavia.mticket.ticket.TicketView

import eos.uptrade.ui_components.EosUiTicket

import java.util.function.Consumer

import kotlinx.coroutines.flow.Flow

/**
 * This class enables the feature provider pattern to use XiXo features in the ticktes.
 * Implementation of the XiXoFeatureProvider.
 *
 * @see XiXoFeatureProvider
 */
object XiXoAccessor : XiXoFeatureProvider
{
    /**
     * This method will initialize the implementation of the XiXoFeatureProvider
     *
     * @param context of the app
     * @see XiXoFeatureProvider.initialize
     */
    override fun initialize(context: Context)
    {
        // do nothing
    }

    /**
     * This method will clear the implementation of the XiXoFeatureProvider
     */
    override fun clear()
    {
        // do nothing
    }

    /**
     * Notification that the auth state changed e.g. logged in or out
     */
    override fun notifyAuthenticationChanged()
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.login
     */
    override suspend fun login()
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.prepareLogout
     */
    override fun prepareLogout(callback: XiXoCallback?)
    {
        // The callback runs synchronously on the caller's thread, so a logout waiting on it is
        // never held up.
        callback?.onComplete()
    }

    /**
     * @see XiXoFeatureProvider.setJourneyPlannerIntent
     */
    override fun setJourneyPlannerIntent(intent: Intent)
    {
        // do nothing
    }

    /**
     * Passes to the callback whether the user is checked in with the XiXo Feature
     * @see XiXoFeatureProvider.isCheckedIn
     */
    override fun isCheckedIn(callback: Consumer<Boolean>)
    {
        // The answer is always false and is passed before this method returns.
        callback.accept(false)
    }

    /**
     * @see XiXoFeatureProvider.createXiXoDashboardIntent
     */
    override fun createXiXoDashboardIntent(context: Context): Intent?
    {
        // Always null, so callers must not assume an intent to start.
        return null
    }

    /**
     * @see XiXoFeatureProvider.startXiXoDashboard
     */
    override fun startXiXoDashboard(context: Context)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.createBestPriceDashboardIntent
     */
    override fun createBestPriceDashboardIntent(context: Context, bestPriceJourney: BestPriceJourney?): Intent?
    {
        // Always null, whatever bestPriceJourney is passed.
        return null
    }

    /**
     * @see XiXoFeatureProvider.startBestPriceDashboard
     */
    override fun startBestPriceDashboard(context: Context, bestPriceJourney: BestPriceJourney?)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.addXiXoCheckInStateListener
     */
    override fun addXiXoCheckInStateListener(listener: XiXoCheckInStateListener)
    {
        // The listener gets false at once on registration, and since nothing here ever changes
        // check-in state, no further call follows.
        listener.onCheckInStateChanged(false)
    }

    /**
     * @see XiXoFeatureProvider.removeXiXoCheckInStateListener
     */
    override fun removeXiXoCheckInStateListener(listener: XiXoCheckInStateListener)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.startBillingScreen
     */
    override fun startBillingScreen(context: Context)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.startXiXoSettings
     */
    override fun startXiXoSettings(context: Context)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.setTabBarDrawerHandler
     */
    override fun setTabBarDrawerHandler(handler: RenteroLibraryTabBarHandler)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.setNavigationDrawerHandler
     */
    override fun setNavigationDrawerHandler(handler: RenteroLibraryNavigationDrawerHandler)
    {
        // do nothing
    }

    /**
     * @see XiXoFeatureProvider.isXiXoEnabled
     */
    // Always false, so XiXo entry points gated on this stay hidden.
    override val isXiXoEnabled: Boolean
        get() = false

    /**
     * @see XiXoFeatureProvider.isBestPriceEnabled
     */
    // Always false, in line with the best-price methods, which do nothing.
    override val isBestPriceEnabled: Boolean
        get() = false

    /**
     * @see XiXoFeatureProvider.getXiXoErrorMessage
     */
    override fun getXiXoErrorMessage(context: Context?, throwable: Throwable?): String?
    {
        // Always null, so callers need their own message for the throwable.
        return null
    }

    /**
     * @see XiXoFeatureProvider.createTicketPresenter
     */
    override fun createTicketPresenter(lifecycleOwner: LifecycleOwner, view: TicketView, ticketId: String): TicketPresenter?
    {
        // No presenter is ever supplied, so callers must handle null.
        return null
    }

    /**
     * @see XiXoFeatureProvider.loadBestPriceTicket
     */
    override suspend fun loadBestPriceTicket(ticketId: String): Pair<BaseTicketMeta, BaseTicketTemplate>
    {
        // Returns a pair of newly built, empty meta and template for every ticketId, null
        // included. The pair and its members are never null here.
        return Pair(BaseTicketMeta(), BaseTicketTemplate())
    }

    /**
     * @see XiXoFeatureProvider.updateTicketView
     */
    override fun updateTicketView(ticketView: EosUiTicket, ticket: XiXoTicketOverview, trackingIdent: String, onClick: Runnable)
    {
        // Defers entirely to the interface's default behaviour.
        super.updateTicketView(ticketView, ticket, trackingIdent, onClick)
    }

    /**
     * @see XiXoFeatureProvider.getPaymentTypeFilterExtraKey
     */
    override val paymentTypeFilterExtraKey: String
        // Uses the interface's default key.
        get() = super.paymentTypeFilterExtraKey

    override val xixoTicketIntent: Intent?
        // Uses the interface's default intent.
        get() = super.xixoTicketIntent

    override val xixoTicketOverviewFlow: Flow<XiXoTicketOverview?>?
        // Uses the interface's default flow.
        get() = super.xixoTicketOverviewFlow

    // Declared as a val, this is always false. initialize does not set it.
    val isInitialized = false
}
