/*
 * A login page that shows a TConnect server's web pages in a WebView and reacts to the view
 * model's event streams. While resumed, onCreate collects four flows. Personal-data-missing events
 * reload the page with a client that watches the done and cancel URLs. Authorize events close the
 * page and deliver the result, errors show a dialog that closes the page on dismiss, and loading
 * shows or hides a progress dialog. onViewCreated loads the auth URL of the first emitted server
 * once per view, and getWebViewClient maps reached URLs to the callbacks that drive these steps.
 */
package de.rendavia.mticket.fragment.web.tconnect

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomProgressDialog
import de.rendavia.mticket.fragment.web.BaseWebFragment
import de.rendavia.mticket.fragment.web.DismissWebViewFragmentListener
import de.rendavia.mticket.fragment.web.EosWebViewClient
import de.rendavia.mticket.fragment.web.GenericWebViewClient
import de.rendavia.mticket.fragment.web.WebViewUrlReachedCallback
import de.rendavia.mticket.model.tconnect.TConnectServer
import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory
import de.rentero.mobile.android.R

import javax.inject.Inject

import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class TConnectBrowserFragment : BaseWebFragment {

    /**
     * Set in onAttach; it must be set before viewModel is first read, because the viewModels
     * delegate calls create on first access.
     */
    @Inject lateinit var viewModelFactoryProvider: MobileShopViewModelSavedStateHandleFactory.Factory

    /**
     * The factory gets this fragment and its arguments bundle, so a server id stored by the second
     * constructor is available to it.
     */
    val viewModel: TConnectBrowserViewModel by viewModels {
        viewModelFactoryProvider.create(this, arguments)
    }

    constructor() : super()

    /**
     * Use this constructor to specify the id of an already known TConnect server.
     */
    constructor(serverId: String) : super() {
        // Stores the id under KEY_SERVER_ID in the bundle returned by initArguments.
        initArguments().putString(KEY_SERVER_ID, serverId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens here, before onCreate, whose collectors read viewModel and so need the
        // factory.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            // The collectors run only while RESUMED; leaving that state cancels them, and they
            // start again on the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.personalDataMissingEvents.collect { event ->
                        if (event.once) {
                            val personalDataMissingEvent = event.takeValue()
                            val server = personalDataMissingEvent.tConnectServer
                            // With no personalDataUri, the event is taken but nothing is loaded.
                            server.personalDataUri?.let { personalDataUri ->
                                webview.webViewClient = getWebViewClient(server, personalDataMissingEvent)
                                webview.loadUrl(personalDataUri, additionalHttpHeaders)
                            }
                        }
                    }
                }

                launch {
                    viewModel.authorizeEvents.collect { event ->
                        event.once { authorizeEvent ->
                            // The session is logged in: this page closes and the page that started
                            // it gets the server and request code.
                            popBackStackOrFinishActivity()
                            deliverResult(Activity.RESULT_OK, authorizeEvent.intent)
                        }
                    }
                }

                launch {
                    viewModel.error.collect { event ->
                        if (event.once) {
                            val error = event.takeValue()
                            // Both branches yield a dialog builder, so one dismiss listener and
                            // show call serve either error kind.
                            when (error) {
                                is TConnectBrowserViewModel.TConnectAuthorizeError.ThrowableEvent ->
                                    CustomErrorDialog.build(requireContext(), error.throwable)

                                is TConnectBrowserViewModel.TConnectAuthorizeError.MessageEvent ->
                                    CustomErrorDialog.build(
                                        requireContext(),
                                        error.message.getText(requireContext())
                                    )
                            }.setOnDismissListener {
                                popBackStackOrFinishActivity()
                            }.show()
                        }
                    }
                }

                launch {
                    // The dialog reference lives only in this collector.
                    var progressDialog: AlertDialog? = null
                    // When the collector ends, for example on leaving RESUMED, any open progress
                    // dialog is dismissed so it does not outlive the state.
                    coroutineContext.job.invokeOnCompletion { progressDialog?.dismiss() }

                    viewModel.loading.collect { isLoading ->
                        if (isLoading) {
                            // Loading values true, true, false: the second true dismisses the
                            // first dialog and opens another, and false dismisses that one, so
                            // dialogs never stack.
                            progressDialog?.dismiss()
                            progressDialog = CustomProgressDialog.build(
                                requireContext(),
                                getString(R.string.eos_ms_dialog_progress_wait_title)
                            ).create().also { it.show() }
                        } else {
                            progressDialog?.dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag belongs to this view, so restarts of STARTED do not reload the page, while a
        // newly created view loads again.
        var didStartInitialNavigation = false
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.currentServer.collect { server ->
                        if (!didStartInitialNavigation) {
                            // Start the initial navigation only once for this view,
                            // with the first server emitted.
                            didStartInitialNavigation = true
                            webview.webViewClient = getWebViewClient(server)
                            webview.loadUrl(server.authUri, additionalHttpHeaders)
                        }
                    }
                }
            }
        }
    }

    fun getWebViewClient(
        server: TConnectServer,
        dataMissingEvent: TConnectBrowserViewModel.PersonalDataMissingEvent? = null
    ): WebViewClient {
        // Maps a URL to the callback that GenericWebViewClient runs when that URL is reached.
        val urlCallbackPairs = mutableMapOf<String, WebViewUrlReachedCallback>()

        // With an event, only the personal-data URLs are watched; without one, the auth done URL
        // and the registration URL are watched.
        if (dataMissingEvent != null) {
            // A null or empty URL gets no entry, so an empty personalDataDoneUri means that
            // finishing personal data is never detected.
            server.personalDataDoneUri?.takeIf(String::isNotEmpty)?.let { doneUrl ->
                urlCallbackPairs[doneUrl] = WebViewUrlReachedCallback { viewModel.addingPersonalDataDone(dataMissingEvent) }
            }

            server.personalDataCancelUri?.takeIf(String::isNotEmpty)?.let { cancelUrl ->
                urlCallbackPairs[cancelUrl] = WebViewUrlReachedCallback {
                    // Continue only closes the dialog and the page stays; the negative button
                    // leaves through goBack.
                    CustomErrorDialog.build(
                        requireContext(),
                        getString(R.string.eos_ms_rentero_tconnect_personal_data_cancel)
                    )
                        .setPositiveButton(getString(R.string.eos_ms_button_continue), null)
                        .setNegativeButton(getString(R.string.eos_ms_dialog_cancel)) { _, _ -> goBack() }
                        .show()
                }
            }
        } else {
            // Normal authorization flow

            // Add callback when login was successful and successful redirect to callback url
            urlCallbackPairs[server.doneUri] = WebViewUrlReachedCallback { callbackUrl ->
                viewModel.authorize(callbackUrl)
            }

            // Add callback when registration was successful
            server.registrationDoneUri?.takeIf(String::isNotEmpty)?.let { registrationDoneUrl ->
                urlCallbackPairs[registrationDoneUrl] = WebViewUrlReachedCallback {
                    // After registration, the fragment manager's back stack is popped instead of
                    // authorizing.
                    eosFragmentManager.popBackStack()
                }
            }
        }

        // toMap passes a read-only copy, so later changes to urlCallbackPairs do not reach the
        // client.
        return GenericWebViewClient(
            requireContext(),
            urlCallbackPairs.toMap(),
            DismissWebViewFragmentListener { goBack() }
        ).also {
            // This fragment receives the client's page-loading and error notifications.
            it.setOnPageLoadingListener(this)
            it.setOnErrorListener(this)
        }
    }

    /**
     * The parameterless override returns null; clients come from the overload above and are set
     * directly on webview.
     */
    override fun getWebViewClient(): EosWebViewClient? {
        return null
    }

    override fun getHeadline() = getString(R.string.eos_ms_headline_login)

    override fun isAuthenticationRequired() = false

    /**
     * Returns true after goBack, so the back press counts as handled.
     */
    override fun onBackPressed() = true.also { goBack() }

    /**
     * Leaves this login page and, if there is no other login option, the page below it as well.
     */
    override fun goBack() {
        popBackStackOrFinishActivity()
        // Without native login, anonymous purchase or a choice of servers there is no previous
        // login page to return to, so leave that page too.
        if (!BackendManager.getActiveBackend().hasFeatureNativeLogin() &&
            !BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() &&
            viewModel.exactlyOneTConnectServerAvailable.value
        ) {
            eosFragmentManager.popBackStack()
        }
    }

    companion object {

        const val TAG = "TConnectBrowserFragment"

        /**
         * Each key is prefixed with the class name so that it stays apart from other entries in a
         * shared bundle.
         */
        val KEY_SERVER_ID: String =
            TConnectBrowserFragment::class.java.name + ".SERVER_ID"

        val KEY_REQUEST_CODE: String =
            TConnectBrowserFragment::class.java.name + ".REQUEST_CODE"

        val KEY_ERROR: String =
            TConnectBrowserFragment::class.java.name + ".ERROR"

        val KEY_ERROR_MESSAGE: String =
            TConnectBrowserFragment::class.java.name + ".ERROR_MESSAGE"
    }
}
