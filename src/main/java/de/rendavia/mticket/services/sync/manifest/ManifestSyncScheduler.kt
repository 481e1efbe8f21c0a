package de.rendavia.mticket.services.sync.manifest

import android.content.Context
import de.rendavia.mticket.backend.BackendManager
import javax.inject.Inject

/**
 * Starts the manifest sync for those that find the catalogue missing.
 */
class ManifestSyncScheduler @Inject constructor(
    private val context: Context,
) {
    /** @return true when a sync was scheduled */
    fun scheduleSync(forceCompleteRefresh: Boolean): Boolean =
        ManifestSyncWorker.scheduleWork(
            context,
            forceCompleteRefresh,
            BackendManager.getActiveBackend().getAppLanguage(context),
        ) != null
}
