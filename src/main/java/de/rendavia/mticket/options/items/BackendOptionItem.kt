package de.rendavia.mticket.options.items

import de.rendavia.mticket.RenteroLibrary
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Opens the chooser of the backend (shop) the app works with.
 */
class BackendOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = RenteroLibrary.hasFeatureBackendSelectableByUser()

    override fun onAction(fragment: InfoOptionFragment) {
        RenteroLibrary.getBackendSelectionDialog(fragment.requireContext(), true).show()
    }
}
