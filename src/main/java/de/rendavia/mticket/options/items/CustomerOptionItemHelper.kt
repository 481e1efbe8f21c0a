/*
 * Opens the customer data flow for an info option and handles what it returns. onAction chooses,
 * inside the injected coroutine scope, between an embedded browser at the only server's personal
 * data address and the native customer data fragment. Either one targets the calling fragment with
 * its own request code. handleActivityResult routes an OK result by that code: the native path
 * stores the returned username in the session, and the browser path starts a background personal
 * data sync.
 */
package de.rendavia.mticket.options.items

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler
import de.rendavia.mticket.RenteroActivity
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment
import de.rendavia.mticket.fragment.login.connect.TConnectRepository
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.utils.CoDispatchers
import de.rentero.mobile.android.R

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomerOptionItemHelper(context: Context) {

    @Inject
    lateinit var customerDataHandler: CustomerDataRequestHandler

    @Inject
    lateinit var tConnectRepository: TConnectRepository

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    @Inject
    lateinit var scope: CoroutineScope

    @Inject
    lateinit var coDispatchers: CoDispatchers

    /**
     * Injection runs in the constructor because every method reads the lateinit fields, and
     * reading one before injection throws UninitializedPropertyAccessException.
     */
    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    fun onAction(fragment: InfoOptionFragment) {
        // This check runs before the launch, so a wrong host activity fails at once on the
        // caller's thread instead of inside the coroutine.
        if (fragment.activity !is RenteroActivity) {
            throw IllegalStateException("couldn't perform Action without RenteroActivity")
        }
        scope.launch {
            val tConnectServerList = tConnectRepository.getAll()
            // Direct login needs all three conditions: no dynamic content, exactly one server, and
            // a personal data URI on that server; with zero or two servers the native screen opens
            // instead.
            val handleDirectUserLogin =
                !mobileShopSession.isDynamicContentRequired() && tConnectServerList.size == 1 && tConnectServerList.first().personalDataUri != null
            if (handleDirectUserLogin) {
                // Creating the browser fragment and committing the transaction both happen on the
                // main dispatcher.
                withContext(coDispatchers.main) {
                    val tConnectServer = tConnectServerList.first()
                    val browserInteractionFragment = BrowserInteractionFragment(
                        tConnectServer.personalDataUri,
                        tConnectServer.personalDataDoneUri,
                        tConnectServer.personalDataCancelUri,
                        fragment.getString(R.string.eos_ms_customer_data_logged_in_title),
                        true
                    )
                    // This request code sends a later OK result to launchPersonalDataSync.
                    browserInteractionFragment.setTargetFragment(fragment, CustomerDataOptionItem.REQUEST_CODE_INFO_CHILD_WEBVIEW)
                    fragment.eosFragmentManager.performFragmentTransaction(
                        browserInteractionFragment,
                        "BrowserInteractionFragment"
                    )
                }
            } else {
                val customerDataFragment = CustomerDataFragment()
                // This request code must match the username branch in handleActivityResult.
                customerDataFragment.setTargetFragment(fragment, CustomerDataOptionItem.REQUEST_CODE_INFO_CHILD_NATIVE)
                fragment.eosFragmentManager.performFragmentTransaction(
                    customerDataFragment,
                    "CustomerDataFragment"
                )
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled and other non-OK results are dropped before the request code is checked, and
        // unknown codes match no branch, so nothing happens for them.
        if (resultCode != Activity.RESULT_OK) return

        // 1: customer data screen, 2: personal data browser interaction
        when (requestCode) {
            CustomerDataOptionItem.REQUEST_CODE_INFO_CHILD_NATIVE -> saveUsername(data)
            CustomerDataOptionItem.REQUEST_CODE_INFO_CHILD_WEBVIEW -> launchPersonalDataSync()
        }
    }

    private fun saveUsername(data: Intent?) {
        val customerUsername = data?.getStringExtra("customerUsername")
        // A missing extra, an empty string or a whitespace-only value such as "  " fails this test
        // and leaves the saved username unchanged.
        if (customerUsername != null && TextUtils.isGraphic(customerUsername)) {
            mobileShopSession.saveUsername(customerUsername)
        }
    }

    private fun launchPersonalDataSync() {
        scope.launch {
            // Sync errors are only logged here, so the launched job ends quietly and no caller
            // learns of the failure.
            try {
                customerDataHandler.personalDataSync()
            } catch (ex: Throwable) {
                LogCat.stackTrace(TAG, ex)
            }
        }
    }

    companion object {
        private const val TAG = "CustomerOptionItemHelper"
    }
}
