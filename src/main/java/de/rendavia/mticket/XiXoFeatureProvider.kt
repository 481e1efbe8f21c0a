package de.rendavia.mticket

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.lifecycle.LifecycleOwner

import de.rendavia.bestprice.model.BestPriceJourney
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate
import de.rendavia.mticket.ticket.TicketPresenter
import de.rendavia.mticket.ticket.TicketView
import de.rendavia.mticket.xixo.XiXoCallback

import eos.uptrade.ui_components.EosUiTicket

import java.util.function.Consumer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Provider interface for Xixo SDK.
 */
interface XiXoFeatureProvider {
    /**
     * Initializes XiXoSdk if it has not been initialized.
     *
     * @param context to get context of Application
     */
    fun initialize(context: Context)

    /**
     * This has no default, so every implementation must supply it, unlike xixoTicketIntent,
     * xixoTicketOverviewFlow and paymentTypeFilterExtraKey. Their defaults are null, a flow that
     * emits a single null, and a fixed extra key.
     */
    val isXiXoEnabled: Boolean

    /**
     * Set the NavigationDrawerHandler.<br></br>
     */
    fun setNavigationDrawerHandler(drawerHandler: RenteroLibraryNavigationDrawerHandler)

    /**
     * Set the TabBarDrawerHandler.<br></br>
     */
    fun setTabBarDrawerHandler(drawerHandler: RenteroLibraryTabBarHandler)

    /**
     * Returns an Intent to the Dashboard for CXoing In / CXoing Out.
     */
    fun createXiXoDashboardIntent(context: Context): Intent?

    /**
     * Start the dashboard for CXoing In / CXoing Out.
     */
    fun startXiXoDashboard(context: Context)

    /**
     * Update the EosUiTicketView with a [XiXoTicketOverview].
     * By default the ticket view is hidden.
     *
     * @param ticketView the ticket view to update
     * @param ticket the ticket overview
     * @param trackingIdent the ident for tracking
     * @param onClick the click listener of the ticket view
     */
    fun updateTicketView(ticketView: EosUiTicket, ticket: XiXoTicketOverview, trackingIdent: String, onClick: Runnable) {
        // The default always hides the view. An implementation that does not override this never
        // shows a XiXo ticket widget in the view.
        ticketView.visibility = View.GONE
    }

    /**
     * Start the settings screen in XiXo.
     */
    fun startXiXoSettings(context: Context)

    /**
     * Returns an Intent for the XiXo ticket.
     *
     * @return Intent for xixo ticket
     */
    val xixoTicketIntent: Intent?
        get() = null

    /**
     * Start the payment settings screen in XiXo.
     */
    fun startBillingScreen(context: Context)

    /**
     * Hand over the intent needed to start a new journey plan.
     */
    fun setJourneyPlannerIntent(intent: Intent)

    /**
     * Check if XiXo is in a checked in state and report the result to the callback.
     */
    fun isCheckedIn(isCheckedInCallback: Consumer<Boolean>)

    /**
     * Registers a listener for changes of the check-in state of XiXo.
     */
    fun addXiXoCheckInStateListener(listener: XiXoCheckInStateListener)

    /**
     * Removes a previously registered listener.
     */
    fun removeXiXoCheckInStateListener(listener: XiXoCheckInStateListener)

    /**
     * Returns a flow emitting the XiXo ticket overview data while a ticket
     * is available. This is especially useful for displaying checkin/-out state
     * in non-XiXo ticket environments like bundled ticket lists.
     *
     * @return flow with XiXoTicketOverview or null value when no such ticket is available
     */
    val xixoTicketOverviewFlow: Flow<XiXoTicketOverview?>?
        get() = flowOf(null)

    /**
     * Method provides XiXo error message for given XiXo exception.
     *
     * @param context   Android context.
     * @param throwable Exception to get an error message from.
     *
     * @return XiXo error message as String.
     */
    fun getXiXoErrorMessage(context: Context?, throwable: Throwable?): String?

    /**
     * Gets the bundle key for Intent extra that allows to specify payment
     * type to preselect for filtering.
     */
    val paymentTypeFilterExtraKey: String
        get() = "de.rendavia.xixo.PAYMENT_TYPE_FILTER"

    /**
     * Returns an Intent for the bestprice dashboard.
     *
     * @return Intent for the bestprice dashboard
     */
    fun createBestPriceDashboardIntent(context: Context, journey: BestPriceJourney?): Intent?

    val isBestPriceEnabled: Boolean

    /**
     * Start the dashboard for CXoing In / CXoing Out of bestprice.
     */
    fun startBestPriceDashboard(context: Context, journey: BestPriceJourney?)

    /**
     * Both this and clear have no default body, so every implementation must provide them.
     */
    fun notifyAuthenticationChanged()
    fun clear()

    /**
     * Notifies XiXo SDK that logout is going to be executed immediately.
     * It gives an opportunity to perform some additional actions before ma logout process.
     *
     * @param callback callback executed after XiXo handles passed logout preparations
     */
    fun prepareLogout(callback: XiXoCallback?)
    /**
     * This suspends, so it must be called from a coroutine. The first element of the pair is the
     * ticket meta and the second is the template.
     */
    suspend fun loadBestPriceTicket(ticketId: String): Pair<BaseTicketMeta, BaseTicketTemplate>

    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun login()

    /**
     * The caller supplies the lifecycle owner and view that the returned presenter works with, for
     * the given ticket id.
     */
    fun createTicketPresenter(lifecycleOwner: LifecycleOwner, view: TicketView, ticketId: String): TicketPresenter?
}
