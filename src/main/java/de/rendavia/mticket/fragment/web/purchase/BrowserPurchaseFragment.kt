package de.rendavia.mticket.fragment.web.purchase

import android.app.Activity
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.fragment.web.BaseWebFragment
import de.rendavia.mticket.fragment.web.DismissWebViewFragmentListener
import de.rendavia.mticket.fragment.web.EosWebViewClient
import de.rendavia.mticket.fragment.web.GenericWebViewClient
import de.rendavia.mticket.fragment.web.WebViewUrlReachedCallback
import de.rendavia.mticket.internal.RenteroLibraryInternal
import java.net.URI

/**
 * The backend's product list as web page: products are bought in the web view. When the page
 * returns to the app (the backend's re-entry page), the tickets are synced and the screen closes.
 */
class BrowserPurchaseFragment : BaseWebFragment {

    constructor() : super()

    constructor(url: String?, headline: String?) : super(url, headline)

    private var webViewClient: EosWebViewClient? = null

    override fun getWebViewClient(): EosWebViewClient {
        webViewClient?.let { return it }
        val urls = HashMap<String, WebViewUrlReachedCallback>()
        BackendManager.getActiveBackend().reEntryFallbackUrl?.let { reEntry ->
            urls[reEntry.toString()] = object : WebViewUrlReachedCallback {
                override fun onWebViewUrlReached(uri: URI) {
                    RenteroLibraryInternal.syncTickets(requireContext(), true, true, true)
                    deliverResult(Activity.RESULT_OK, null)
                    goBack()
                }
            }
        }
        return GenericWebViewClient(requireContext(), urls, DismissWebViewFragmentListener { goBack() })
            .also { webViewClient = it }
    }
}
