package de.rendavia.mticket.fragment.web.interaction

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import de.rendavia.mticket.fragment.web.BaseWebFragment
import de.rendavia.mticket.fragment.web.DismissWebViewFragmentListener
import de.rendavia.mticket.fragment.web.EosWebViewClient
import de.rendavia.mticket.fragment.web.GenericWebViewClient
import de.rendavia.mticket.fragment.web.WebViewUrlReachedCallback
import de.rendavia.mticket.tracking.Tracking
import java.net.URI

/**
 * A web page of the backend that the user works through (payment page, registration, password
 * reset). Reaching the done URL ends it with RESULT_OK, reaching the cancel URL with
 * RESULT_CANCELED; with reportResult the result and the reached URL go to the target fragment.
 */
class BrowserInteractionFragment : BaseWebFragment {

    constructor() : super()

    constructor(url: String?, doneUrl: String?, cancelUrl: String?, headline: String?, reportResult: Boolean) :
        this(url, doneUrl, cancelUrl, headline, reportResult, true, null)

    constructor(
        url: String?,
        doneUrl: String?,
        cancelUrl: String?,
        headline: String?,
        reportResult: Boolean,
        zoomEnabled: Boolean,
        trackingName: String?,
    ) : super(url, headline) {
        initArguments().apply {
            putString(KEY_DONE_URL, doneUrl)
            putString(KEY_CANCEL_URL, cancelUrl)
            putBoolean(KEY_REPORT_RESULT, reportResult)
            putBoolean(ZOOM_ENABLED, zoomEnabled)
            putString(KEY_TRACKING_NAME, trackingName)
        }
    }

    private var webViewClient: EosWebViewClient? = null

    override fun getWebViewClient(): EosWebViewClient {
        webViewClient?.let { return it }
        val urls = HashMap<String, WebViewUrlReachedCallback>()
        arguments?.getString(KEY_DONE_URL)?.takeIf { it.isNotEmpty() }?.let { done ->
            urls[done] = object : WebViewUrlReachedCallback {
                override fun onWebViewUrlReached(uri: URI) = finish(Activity.RESULT_OK, uri)
            }
        }
        arguments?.getString(KEY_CANCEL_URL)?.takeIf { it.isNotEmpty() }?.let { cancel ->
            urls[cancel] = object : WebViewUrlReachedCallback {
                override fun onWebViewUrlReached(uri: URI) = finish(Activity.RESULT_CANCELED, uri)
            }
        }
        return GenericWebViewClient(requireContext(), urls, DismissWebViewFragmentListener { goBack() })
            .also { webViewClient = it }
    }

    private fun finish(resultCode: Int, uri: URI) {
        if (arguments?.getBoolean(KEY_REPORT_RESULT) == true) {
            val data = Intent().setData(Uri.parse(uri.toString()))
            arguments?.getBundle(EXTRA_EXTRAS)?.let { data.putExtra(EXTRA_EXTRAS, it) }
            deliverResult(resultCode, data)
        }
        goBack()
    }

    override fun onResume() {
        super.onResume()
        arguments?.getString(KEY_TRACKING_NAME)?.let { Tracking.getTracker().trackPageEvent(requireActivity(), it) }
    }

    companion object {
        private const val KEY_DONE_URL = "done_url"
        private const val KEY_CANCEL_URL = "cancel_url"
        private const val KEY_REPORT_RESULT = "report_result"
        private const val KEY_TRACKING_NAME = "tracking_name"
    }
}
