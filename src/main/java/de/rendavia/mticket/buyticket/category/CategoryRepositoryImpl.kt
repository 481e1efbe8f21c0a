/*
 * Exposes the stored category tree as a Flow. A SharedPreferences listener re-reads the JSON tree
 * whenever the tree's key changes, and the first read is sent right after the listener is
 * registered. Registering first means a write that lands between the two steps still triggers a
 * send. The listener is removed when collection ends, and the flow's body runs on the io
 * dispatcher.
 */
package de.rendavia.mticket.buyticket.category

import android.content.SharedPreferences
import de.rendavia.mobileservice.product.dto.TreeNodeDto
import de.rendavia.mticket.model.product.category_tree.TreeNode
import de.rendavia.mticket.services.sync.manifest.ManifestSyncScheduler
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json

class CategoryRepositoryImpl @Inject constructor(
    private val sharedPrefs: SharedPrefsWrapper,
    private val coDispatchers: CoDispatchers,
    private val json: Json,
    private val sharedPreferences: SharedPreferences,
    private val manifestSyncScheduler: ManifestSyncScheduler,
) : CategoryRepository {

    /**
     * Reads the stored tree now and each time the sync stores it anew. Without a stored tree a
     * manifest sync is started and an empty tree is shown until it has stored one.
     */
    override fun getCategoryList(): Flow<List<TreeNode>> = callbackFlow {
        val key = MobileShopPrefKey.CATEGORIES_TREE.key
        // trySend is used because the listener runs outside the coroutine and cannot suspend.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key) trySend(read())
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        val tree = read()
        if (tree.isEmpty()) {
            // The sync is only scheduled, not awaited. The empty list is still sent, and the
            // listener delivers the tree once the sync stores it.
            manifestSyncScheduler.scheduleSync(false)
        }
        send(tree)
        awaitClose { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.flowOn(coDispatchers.io)

    private fun read(): List<TreeNode> {
        val stored = sharedPrefs.getStringPreference(MobileShopPrefKey.CATEGORIES_TREE, null)
        if (stored.isNullOrEmpty()) {
            return emptyList()
        }
        // Each DTO becomes the app's node, and toModel converts child nodes recursively.
        return json.decodeFromString<List<TreeNodeDto>>(stored).map { it.toModel() }
    }
}
