/*
 * Runs a registered callback when the WebView reaches one of the given URLs, in place of the
 * default handling. Both the registered and the visited URLs are punycode-normalized and stripped
 * of their query before lookup, so query parameters never affect matching. The callback still gets
 * the full visited URI, query included.
 */
package de.rendavia.mticket.fragment.web

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.UriHelper
import java.net.URI

/**
 * WebViewClient which fires a custom callback when certain URLs are reached
 */
class GenericWebViewClient(
    context: Context,
    urls: Map<String, WebViewUrlReachedCallback>,
    dismissCallback: DismissWebViewFragmentListener?
) : EosWebViewClient(context, dismissCallback) {
    /**
     * Keys are normalized once here; if two entries normalize to the same URI, the later one wins.
     */
    private val uriMap = urls.toList().map {
        UriHelper.getPunyCodeUri(it.first) to it.second
    }.toMap()

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest) : Boolean {
        val currentUri = UriHelper.getPunyCodeUri(request.url.toString())
        LogCat.v(javaClass.simpleName, "shouldOverrideUrlLoading currentUri=$currentUri")
        uriMap[removeQueryParams(currentUri!!)]?.let {
            LogCat.v(javaClass.simpleName, "shouldOverrideUrlLoading fire callback")
            it.onWebViewUrlReached(currentUri)
            // Returning true keeps the WebView from loading the matched URL.
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        val currentUri = UriHelper.getPunyCodeUri(url)
        LogCat.v(javaClass.simpleName, "onPageStarted currentUri=$currentUri")
        uriMap[removeQueryParams(currentUri!!)]?.let {
            LogCat.v(javaClass.simpleName, "onPageStarted fire callback")
            it.onWebViewUrlReached(currentUri)
        } ?: super.onPageStarted(view, url, favicon)
    }

    private fun removeQueryParams(uri: URI): URI {
        if (uri.isOpaque) return uri
        return URI(uri.scheme, uri.userInfo, uri.host, uri.port, uri.path, null, uri.fragment)
    }
}
