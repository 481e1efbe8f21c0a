package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * A text of the information screen; it does nothing when tapped.
 */
class MessageOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = true

    override fun onAction(fragment: InfoOptionFragment) {
        // a text has no action
    }
}
