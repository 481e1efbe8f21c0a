/*
 * In-app page item with no licence or login gate; onAction and LinkExternalEntitlementOptionItem
 * both open pages through show, which pushes a BrowserInteractionFragment with the url and
 * headline.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Shows a page (given as "url" in the options file) inside the app.
 */
class WebViewOptionItem : BaseOptionItem() {
    private var url: String? = null

    override fun isRequiredLicenceActive(backend: Backend) = true

    override fun onAction(fragment: InfoOptionFragment) {
        // With a null url nothing opens; the item's text, if any, becomes the headline.
        url?.let { show(fragment, it, getText()?.toString()) }
    }

    companion object {
        fun show(fragment: InfoOptionFragment, url: String, headline: String?) {
            fragment.eosFragmentManager.performFragmentTransaction(
                BrowserInteractionFragment(url, null, null, headline, false),
                "BrowserInteractionFragment",
            )
        }
    }
}
