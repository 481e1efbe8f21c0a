package de.rendavia.mticket.options.items

import android.content.Intent
import android.net.Uri
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Writes an e-mail to the address given as "email" in the options file, e.g. to the support.
 */
class EmailOptionItem : BaseOptionItem() {
    private var email: String? = null

    override fun isRequiredLicenceActive(backend: Backend) = true

    override fun onAction(fragment: InfoOptionFragment) {
        email?.let { fragment.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it"))) }
    }
}
