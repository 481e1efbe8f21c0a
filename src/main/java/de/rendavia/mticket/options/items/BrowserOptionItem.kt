package de.rendavia.mticket.options.items

import android.content.Intent
import android.net.Uri
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Opens a page (given as "url" in the options file) in the browser.
 */
class BrowserOptionItem : BaseOptionItem() {
    private var url: String? = null

    override fun isRequiredLicenceActive(backend: Backend) = true

    override fun onAction(fragment: InfoOptionFragment) {
        url?.let { fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}
