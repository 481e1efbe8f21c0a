package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Opens the backend's page for linking a ticket bought elsewhere (e.g. a subscription card) to
 * the account; the page is given as "url" in the options file.
 */
class LinkExternalEntitlementOptionItem : BaseOptionItem() {
    private var url: String? = null

    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeatureLinkExternalEntitlement()

    override fun onAction(fragment: InfoOptionFragment) {
        url?.let { WebViewOptionItem.show(fragment, it, getText()?.toString()) }
    }
}
