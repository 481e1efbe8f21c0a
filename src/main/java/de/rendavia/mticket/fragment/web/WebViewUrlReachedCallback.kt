/*
 * Single-method callback that receives the URI a WebView reached.
 */
package de.rendavia.mticket.fragment.web

import java.net.URI

fun interface WebViewUrlReachedCallback {
    fun onWebViewUrlReached(uri: URI)
}
