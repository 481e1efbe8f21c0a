/*
 * Runs a background manifest sync through WorkManager and writes the results into local
 * repositories and shared preferences. The companion keeps a single unique work chain named after
 * the class: it skips scheduling while the last sync is still inside the cache window, unless a
 * full refresh is forced, and it can also cancel or query that chain. When the work runs, doWork
 * first injects the dependencies and derives the htaccess token, then runs doWorkBody on the IO
 * dispatcher. The helpers replace the stored manifest data, products, presets and messages, and
 * each download writes its hash to preferences only after its data is stored, so the update checks
 * see a new hash only once the data behind it is in place.
 */
package de.rendavia.mticket.services.sync.manifest

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.manifest.ManifestRequestHandler
import de.rendavia.mobileservice.manifest.dto.ManifestResponseDto
import de.rendavia.mobileservice.messages.MessagesRequestHandler
import de.rendavia.mobileservice.messages.dto.MessagesRequestDto
import de.rendavia.mobileservice.messages.dto.MessagesResponseDto
import de.rendavia.mobileservice.product.ProductRequestHandler
import de.rendavia.mobileservice.product.dto.ProductResponseDto
import de.rendavia.mobileservice.product.dto.ProductStaticRequestDto
import de.rendavia.mobileservice.product.dto.TreeNodeDto
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandler
import de.rendavia.mobileservice.productPresets.dto.ProductPresetsResponseDto
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import de.rendavia.mticket.buyticket.product.ProductPresetRepository
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.buyticket.semester.SemesterRepository
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.NetworkTimeUtilsImpl
import de.rendavia.mticket.common.ServiceUtils
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.exception.AuthRequiredException
import de.rendavia.mticket.exception.HttpResponseStatusException
import de.rendavia.mticket.exception.InvalidSignatureException
import de.rendavia.mticket.fragment.login.connect.TConnectRepository
import de.rendavia.mticket.messages.MessageRepository
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.manifest.HtaccessHeaderUseCaseImpl
import de.rendavia.mticket.model.manifest.HtaccessRepository
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry
import de.rendavia.mticket.model.product.ProductPreset
import de.rendavia.mticket.peer.manifest.HolidayRepository
import de.rendavia.mticket.peer.storage.StorageRepository
import de.rendavia.mticket.peer.ticket.PersonalTopSellerCalculationHelper
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.utils.CoDispatchers
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * A CoroutineWorker whose injected fields stay uninitialised until doWork runs component.inject,
 * so no helper below may be called on an instance before doWork has started.
 */
class ManifestSyncWorker(
    context: Context, workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * scheduleWork, cancel and isRunning all use the class name as the unique work name, so all
     * three act on the same single chain.
     */
    companion object {

        /** Cache time for manifest data (20 min). */
        const val CACHE_TIME_MS = 20 * 60 * 1000L

        /** Tag used for logging and for tagging the work request. */
        const val TAG = "de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker"

        /** Used as flag to force a complete refresh of manifest data. */
        private const val FORCE_COMPLETE_REFRESH = "force_complete_refresh"

        /** Key of Int for progress with [setProgress]. */
        const val KEY_PROGRESS = "WorkerProgress"

        /** Key of the resource service UUID. */
        const val KEY_RESOURCE_SERVICE_UUID = "ResourceServiceUUID"

        /** Value for the worker progress after the messages have been downloaded and stored. */
        const val RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL = 20

        /** Value for the worker progress when the messages didn't change. */
        const val RESULT_MESSAGE_DOWNLOAD_NO_CHANGES = 22

        /** Value for the worker progress when the message download failed. */
        const val RESULT_MESSAGE_DOWNLOAD_FAILED = 21

        /** Value for the worker progress when the resource service is started. */
        const val RESULT_RESOURCE_SERVICE_STARTED = 23

        /**
         * Schedules the manifest sync.
         *
         * @param forceCompleteRefresh If set to `false` no work is scheduled while the last sync is younger than
         * [CACHE_TIME_MS].
         * @return the enqueued request, or `null` if no work was scheduled.
         */
        fun scheduleWork(context: Context, forceCompleteRefresh: Boolean, appLanguage: String): WorkRequest? {

            // This runs before the cache check, so any clearing it does also happens on calls that
            // end up scheduling nothing.
            ServiceUtils.clearDataIfNecessary(context, appLanguage)

            if (!forceCompleteRefresh) {
                val curTime = SystemClock.elapsedRealtime()
                val lastDownload = ServiceUtils.getLastManifestSyncDate(context)

                // skip while the last sync lies within CACHE_TIME_MS
                if (lastDownload in 0..curTime && curTime <= lastDownload + CACHE_TIME_MS) {
                    return null
                }
            }

            val manager = WorkManager.getInstance(context)
            // The force flag travels to the worker as input data under FORCE_COMPLETE_REFRESH.
            val data = Data.Builder().put(FORCE_COMPLETE_REFRESH, forceCompleteRefresh).build()
            val request = OneTimeWorkRequest.Builder(ManifestSyncWorker::class.java).setInputData(data).addTag(TAG).build()

            // With ExistingWorkPolicy.KEEP, any unfinished work already enqueued under this name
            // is kept and this request is not added.
            manager.enqueueUniqueWork(ManifestSyncWorker::class.java.name, ExistingWorkPolicy.KEEP, request)

            return request
        }

        /** Cancels the worker. */
        fun cancel(context: Context) {
            val manager = WorkManager.getInstance(context)
            manager.cancelUniqueWork(ManifestSyncWorker::class.java.name)
        }

        /**
         * Returns TRUE when the worker is currently running otherwise FALSE.
         */
        fun isRunning(context: Context): Boolean {
            val manager = WorkManager.getInstance(context)
            // get() blocks the calling thread until WorkManager returns the work infos. Only the
            // RUNNING state counts, so ENQUEUED or BLOCKED work yields false.
            for (workInfo in manager.getWorkInfosForUniqueWork(ManifestSyncWorker::class.java.name).get()) {
                if (workInfo.state === WorkInfo.State.RUNNING) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Filled by component.inject in doWork. Reading any of these lateinit fields before that
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var manifestRequestHandler: ManifestRequestHandler

    @Inject
    lateinit var productRequestHandler: ProductRequestHandler

    @Inject
    lateinit var productPresetsRequestHandler: ProductPresetsRequestHandler

    @Inject
    lateinit var messagesRequestHandler: MessagesRequestHandler

    @Inject
    lateinit var messagesRepository: MessageRepository

    @Inject
    lateinit var customerStorageRepository: StorageRepository

    @Inject
    lateinit var productRepository: ProductRepository

    @Inject
    lateinit var productPresetRepository: ProductPresetRepository

    @Inject
    lateinit var favoriteRepository: FavoriteRepository

    @Inject
    lateinit var semesterRepository: SemesterRepository

    @Inject
    lateinit var tConnectRepository: TConnectRepository

    @Inject
    lateinit var sharedPrefs: SharedPrefsWrapper

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    @Inject
    lateinit var json: Json

    @Inject
    lateinit var networkTimeUtils: NetworkTimeUtilsImpl

    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var htaccessHeaderUseCase: HtaccessHeaderUseCaseImpl

    @Inject
    lateinit var htaccessRepository: HtaccessRepository

    @Inject
    lateinit var holidayRepository: HolidayRepository

    /**
     * Set in doWork from the second element of the token pair. downloadProducts uses it for the
     * static product request, so doWork must set it before that download runs.
     */
    internal lateinit var htaccessBase64: String

    override suspend fun doWork(): Result {
        val component = MainComponentLocator.getMainComponent(applicationContext)
        // Injection must come first, because the next statement already uses the injected
        // htaccessHeaderUseCase.
        component.inject(this)

        // Uses the active backend's protocol, host and port, falling back to 443 when no port is
        // set. Only the second element of the returned Pair is kept.
        htaccessBase64 = htaccessHeaderUseCase.getBase64Token(
            protocol = BackendManager.getActiveBackend().protocol,
            port = BackendManager.getActiveBackend().port?.get() ?: 443,
            host = BackendManager.getActiveBackend().host,
        ).second

        // The whole sync runs in doWorkBody: static or customer manifest, forced refresh,
        // hash comparisons, resources and the sync time.
        return withContext(coDispatchers.io) { doWorkBody() }
    }

    internal suspend fun storeManifest(manifest: ManifestResponseDto) {
        // Semesters are always wiped. If the manifest has no semester map, the table stays empty.
        semesterRepository.deleteAll()
        manifest.semester?.let {
            // one insert per semester key
            it.entries.forEach { entry ->
                semesterRepository.insertAllDto(
                    entry.value.map { range ->
                        Pair(
                            first = entry.key, second = range
                        )
                    }
                )
            }
        }

        // Same pattern as semesters: a missing holiday list leaves the holiday table empty.
        holidayRepository.deleteAll()
        manifest.holidays?.let {
            holidayRepository.insertAllDto(it)
        }

        // Unlike semesters and holidays, the htaccess table is only cleared and refilled when
        // htaccessStorage is present. When it is null, the existing entries are kept. A host with
        // two protocol/port entries produces two stored rows.
        manifest.htaccessStorage
            ?.map { dto ->
                dto.protocolPortMap
                    ?.map { portEntry ->
                        SimpleHtaccessStorageEntry(
                            // Wir bauen hier manuell das Objekt, das das Repository erwartet
                            dto.host,
                            dto.realm,
                            dto.username,
                            dto.password,
                            portEntry.key, // Beispiel: "https"
                            portEntry.value    // Beispiel: 443
                        )
                    }.orEmpty() // Falls mapping null ergibt, wird eine leere Liste zurückgegeben
            }?.flatten() // Wandelt List<List<>> in eine flache List<> um
            ?.also { flatList ->
                // In der Datenbank speichern
                htaccessRepository.deleteAll()
                htaccessRepository.insertAll(flatList)
            }

        // A missing server list clears the stored servers, because replaceAll receives an empty
        // list.
        tConnectRepository.replaceAll(manifest.renteroConnectServers ?: emptyList())

        // A null anonymousType leaves the previously stored preference untouched.
        manifest.anonymousType?.let {
            sharedPrefs.putStringPreference(MobileShopPrefKey.ANONYMOUS_TYPE, it)
        }

        // Written on every call, unlike anonymousType.
        sharedPrefs.putBooleanPreference(
            MobileShopPrefKey.ACCOUNT_DELETION_POSSIBLE, manifest.accountDeletionEnabled
        )
    }

    @Throws(HttpResponseStatusException::class, InvalidSignatureException::class, IOException::class, AuthRequiredException::class)
    internal suspend fun downloadProducts(productHash: String) {
        // Every Throwable, including a failed cast of the response, is only logged here and never
        // reaches the caller. Because the product hash is written last in storeProducts, a failed
        // download leaves the old hash in place.
        try {
            // The authenticated endpoint is used only when the session is both registered and
            // authenticated and also needs dynamic content. Otherwise the static endpoint is
            // called with the htaccess token from doWork.
            val response = if (mobileShopSession.isRegisteredAndAuthenticated && mobileShopSession.isDynamicContentRequired()) {
                (productRequestHandler.getAllProducts() as MobileServiceResponse.ResponseResult<*>).result as ProductResponseDto
            } else {
                (productRequestHandler.getAllProductsStatic(ProductStaticRequestDto(htaccessBase64)) as MobileServiceResponse.ResponseResult<*>).result as ProductResponseDto
            }

            storeProducts(response, productHash)

        } catch (e: Throwable) {
            LogCat.stackTrace(TAG, e)
        }
    }

    private fun storeCategoriesTree(res: ProductResponseDto) {
        // Serialises the category tree as a JSON list string so it can be kept in a single string
        // preference.
        val encodedTree = json.encodeToString(json.serializersModule.serializer<List<TreeNodeDto>>(), res.categoryTree)
        sharedPrefs.putStringPreference(MobileShopPrefKey.CATEGORIES_TREE, encodedTree)
    }

    private suspend fun storeProducts(productEndpointResponse: ProductResponseDto, productHash: String) {
        // Products are replaced before the tree, the top-seller calculation and the hash. That way
        // the hash only changes after everything else has been written.
        productRepository.replaceAllDto(productEndpointResponse.products)

        storeCategoriesTree(productEndpointResponse)
        // The personal top-seller calculation runs only when the active backend has that feature,
        // and only after the new products are stored.
        if (BackendManager.getActiveBackend().hasFeaturePersonalTopseller()) {
            PersonalTopSellerCalculationHelper.calculatePersonalTopSeller(applicationContext)
        }
        sharedPrefs.putStringPreference(MobileShopPrefKey.PRODUCT_HASH, productHash)
    }

    internal fun isProductUpdateRequired(productHash: String): Boolean {
        // True whenever the stored hash (or the default, when none is stored) differs from the
        // given one, so any server-side change triggers a download.
        return sharedPrefs.getStringPreference(MobileShopPrefKey.PRODUCT_HASH, "") != productHash
    }

    internal fun isProductPresetUpdateRequired(productPresetsHash: String): Boolean {
        // Same comparison as for products, but against the presets hash preference.
        return sharedPrefs.getStringPreference(MobileShopPrefKey.PRODUCT_PRESETS_HASH, "") != productPresetsHash
    }

    @Suppress("UNCHECKED_CAST")
    internal suspend fun downloadProductPresets(productPresetsHash: String) {
        // Not wrapped in try: network, signature and cast failures all propagate to the caller.
        // The cast to Map is unchecked, so a wrong value type only fails later, when an entry
        // value is used.
        val response = (productPresetsRequestHandler.getProductPresets() as MobileServiceResponse.ResponseResult<*>).result as Map<String, ProductPresetsResponseDto>
        val productPresets: MutableList<ProductPreset> = ArrayList()
        // Builds one preset per map entry: the key becomes the identifier and the value becomes
        // its cart product.
        for (entry in response) {
            val productPreset = ProductPreset()
            productPreset.identifier = entry.key
            val cartProduct: CartProduct = CartProduct.fromProductPresetResponseDto(entry.value)
            productPreset.setCartProduct(cartProduct)
            productPresets.add(productPreset)
        }
        // Old presets are deleted only after the full new list has been built, so a failure during
        // mapping leaves the old presets stored.
        productPresetRepository.deleteAll()
        productPresetRepository.insertAll(productPresets)
        // The hash is written last, so an exception earlier in this method leaves the presets
        // marked as needing an update.
        sharedPrefs.putStringPreference(MobileShopPrefKey.PRODUCT_PRESETS_HASH, productPresetsHash)
    }

    internal suspend fun downloadAndStoreMessages(messagesHash: String) {
        try {
            // Requests a fresh token pair for the messages call instead of reusing htaccessBase64,
            // and keeps its second component.
            val (_, messageToken) = htaccessHeaderUseCase.getBase64Token(
                protocol = BackendManager.getActiveBackend().protocol,
                port = BackendManager.getActiveBackend().port?.get() ?: 443,
                host = BackendManager.getActiveBackend().host,
            )

            val sourceItems = ((messagesRequestHandler.getMessagesStatic(MessagesRequestDto(messageToken)) as MobileServiceResponse.ResponseResult<*>).result as MessagesResponseDto).items

            // The hash and the success progress are only set after the messages are stored.
            messagesRepository.replaceAndUpsertDto(sourceItems)

            sharedPrefs.putStringPreference(MobileShopPrefKey.MESSAGES_HASH, messagesHash)

            val data = Data.Builder().put(KEY_PROGRESS, RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL).build()
            setProgress(data)
        } catch (e: HttpResponseStatusException) {
            LogCat.stackTrace(TAG, e)
            val data = Data.Builder().put(KEY_PROGRESS, RESULT_MESSAGE_DOWNLOAD_FAILED).build()
            setProgress(data)
        } catch (e: InvalidSignatureException) {
            LogCat.stackTrace(TAG, e)
            val data = Data.Builder().put(KEY_PROGRESS, RESULT_MESSAGE_DOWNLOAD_FAILED).build()
            setProgress(data)
        } catch (e: IOException) {
            LogCat.stackTrace(TAG, e)
            val data = Data.Builder().put(KEY_PROGRESS, RESULT_MESSAGE_DOWNLOAD_FAILED).build()
            setProgress(data)
        } catch (e: AuthRequiredException) {
            LogCat.stackTrace(TAG, e)
            val data = Data.Builder().put(KEY_PROGRESS, RESULT_MESSAGE_DOWNLOAD_FAILED).build()
            setProgress(data)
        }
    }
}
