package de.rendavia.mticket.options.items

import android.content.Intent
import android.net.Uri
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Opens the app's page in the app store, e.g. to rate it.
 */
class PlayStoreOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = true

    override fun onAction(fragment: InfoOptionFragment) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fragment.requireContext().packageName)))
    }
}
