package de.rendavia.mticket.fragment.web

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericWebViewClientTest {

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The TConnect login ends on its done URL; the callback gets the code in the query and the page is not loaded. */
    @Test
    fun doneUrlWithAQueryFiresItsCallbackWithTheWholeUrl() {
        val reached = mutableListOf<URI>()
        val client = GenericWebViewClient(
            ApplicationProvider.getApplicationContext(),
            mapOf("https://login.example/done" to WebViewUrlReachedCallback { reached.add(it) }),
            null,
        )

        val handled = client.shouldOverrideUrlLoading(null, request("https://login.example/done?code=abc&state=1"))

        assertTrue(handled)
        assertEquals(listOf(URI("https://login.example/done?code=abc&state=1")), reached)
    }

    /** A mail link on a page with a done URL is left to the mail handling and is not loaded. */
    @Test
    fun mailLinkIsHandledWithoutLoadingIt() {
        val client = GenericWebViewClient(
            ApplicationProvider.getApplicationContext(),
            mapOf("https://login.example/done" to WebViewUrlReachedCallback { }),
            null,
        )

        assertTrue(client.shouldOverrideUrlLoading(null, request("mailto:info@login.example")))
    }
}
