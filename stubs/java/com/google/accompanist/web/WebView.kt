// Stand-in for the Compose WebView of com.google.accompanist:accompanist-web, which no registry
// here serves: only what de.rendavia.mobility.ticket.ui.webticket.WebTicketScreen calls. It shows
// an HTML string in an Android WebView.
package com.google.accompanist.web

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** The page a [WebView] shows: an HTML document given as a string. */
@Stable
class WebViewState(val html: String)

@Composable
fun rememberWebViewStateWithHTMLData(data: String): WebViewState = remember(data) { WebViewState(data) }

/**
 * Shows [state]'s HTML. [onCreated] runs once on the new Android WebView before the page loads.
 * Back presses are not taken by the view (captureBackPresses is only accepted for the caller).
 */
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    captureBackPresses: Boolean = true,
    onCreated: (WebView) -> Unit = {},
) {
    AndroidView(
        factory = { context -> WebView(context).also(onCreated) },
        modifier = modifier,
        update = { webView ->
            if (webView.tag != state) {
                webView.tag = state
                webView.loadDataWithBaseURL(null, state.html, "text/html", "utf-8", null)
            }
        },
    )
}
