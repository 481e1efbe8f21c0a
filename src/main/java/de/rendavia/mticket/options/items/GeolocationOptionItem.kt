/*
 * Location toggle whose checked state is whether fine location permission is granted, so it
 * follows the system setting rather than a stored value.
 */
package de.rendavia.mticket.options.items

import android.Manifest
import de.rendavia.mticket.backend.structure.Backend
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import de.rendavia.mticket.options.InfoOptionFragment

/**
 * Toggle for finding stations by the current location; switching it on asks for the location
 * permission.
 */
class GeolocationOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeatureGeolocationStation()

    override fun getCheckboxState() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun onAction(fragment: InfoOptionFragment) {
        // Tapping while granted does nothing; the request asks for fine and coarse location
        // together.
        if (!getCheckboxState()) {
            fragment.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}
