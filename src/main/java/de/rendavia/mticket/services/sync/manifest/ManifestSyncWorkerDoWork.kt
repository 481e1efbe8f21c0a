package de.rendavia.mticket.services.sync.manifest

import android.os.SystemClock
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mobileservice.manifest.dto.ManifestRequestDto
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.exception.HttpResponseStatusException
import de.rendavia.mticket.request.BaseHttpResponse
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.services.resources.ResourceWorker
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey

internal suspend fun ManifestSyncWorker.doWorkBody(): ListenableWorker.Result {
    val activeBackend = BackendManager.getActiveBackend()
    try {
        // A registered session that needs dynamic content gets its own manifest. Every other
        // session gets the static one, or the live one while the static one is refused (as on the
        // first start, before a manifest handed out the htaccess).
        val manifestDto = if (mobileShopSession.isCurrentAuthTypeRegistered && mobileShopSession.isDynamicContentRequired()) {
            manifestRequestHandler.getManifest().result
        } else {
            manifestRequestHandler.getStaticManifest(ManifestRequestDto(htaccessBase64), true).result
        }
        storeManifest(manifestDto)
        // The static downloads below need the htaccess of the manifest just stored (none before the first sync).
        htaccessBase64 = htaccessHeaderUseCase.getBase64Token(
            protocol = activeBackend.protocol,
            port = activeBackend.port?.get() ?: 443,
            host = activeBackend.host,
        ).second
        // when set, products and messages are refreshed even though their hashes haven't changed
        val forceCompleteRefresh = inputData.getBoolean("force_complete_refresh", false)
        val messagesHash = manifestDto.messagesHash
        if (messagesHash != null) {
            val lastMessagesHash = sharedPrefs.getStringPreference(MobileShopPrefKey.MESSAGES_HASH, "")
            // Hashes are compared ignoring case, and a forced refresh downloads messages even when
            // the hashes match.
            if (forceCompleteRefresh || !lastMessagesHash.equals(messagesHash, ignoreCase = true)) {
                downloadAndStoreMessages(messagesHash)
            } else {
                // Progress still reaches RESULT_MESSAGE_DOWNLOAD_NO_CHANGES when the messages download is skipped.
                setProgress(workDataOf("WorkerProgress" to ManifestSyncWorker.RESULT_MESSAGE_DOWNLOAD_NO_CHANGES))
            }
        } else {
            // without a messages hash, delete any previously saved messages
            messagesRepository.deleteAll()
        }
        val manifestHash = manifestDto.manifestHash
        if (manifestHash != null && (forceCompleteRefresh || isProductUpdateRequired(manifestHash))) {
            downloadProducts(manifestHash)
        }
        //delete all user's product favorites that do not match an existing product anymore
        favoriteRepository.deleteFavoritesNotMatchingAProduct()

        // only refresh presets if necessary
        val productPresetsHash = manifestDto.productPresetsHash
        if (productPresetsHash != null && (forceCompleteRefresh || isProductPresetUpdateRequired(productPresetsHash))) {
            downloadProductPresets(productPresetsHash)
        }
        // The resource worker is scheduled only after products and presets are handled. Its UUID
        // goes out with progress so observers can follow that work.
        setProgress(workDataOf(
            "WorkerProgress" to ManifestSyncWorker.RESULT_RESOURCE_SERVICE_STARTED,
            "ResourceServiceUUID" to ResourceWorker.scheduleWork(this.applicationContext, manifestDto).toString()
        ))
        // The version date is written only when the stored API version differs, so it marks when
        // the current version was first seen, by network time rather than the device clock.
        if (activeBackend.mobileServiceAPIVersion != sharedPrefs.getStringPreference(MobileShopPrefKey.RENTERO_VERSION, null)) {
            sharedPrefs.putStringPreference(MobileShopPrefKey.RENTERO_VERSION, activeBackend.mobileServiceAPIVersion)
            sharedPrefs.putLongPreference(MobileShopPrefKey.RENTERO_VERSION_DATE, networkTimeUtils.networkTime)
        }
        // elapsedRealtime counts from boot, so this timestamp can only be compared with readings
        // taken since the same boot.
        sharedPrefs.putLongPreference(MobileShopPrefKey.LAST_MANIFEST_SYNC, SystemClock.elapsedRealtime())
        customerStorageRepository.syncStorage()
        return ListenableWorker.Result.success()
    } catch (e: HttpResponseStatusException) {
        val httpResponseStatus = e.httpResponseStatus
        return if (httpResponseStatus != null) {
            return ListenableWorker.Result.failure(workDataOf("http_response_status" to HttpResponseStatus.toJson(httpResponseStatus)))
        } else {
            // -1 is the status reported when the exception carries no HTTP status.
            ListenableWorker.Result.failure(workDataOf("http_response_status" to HttpResponseStatus.toJson(HttpResponseStatus(-1))))
        }
    } catch (e: RenteRoException) {
        LogCat.stackTrace("WorkerUtils", e)
        val httpResponseStatus = HttpResponseStatus(e.statusCode).apply {
            serverMessage = e.exceptionMessage.message
        }
        return ListenableWorker.Result.failure(workDataOf("http_response_status" to HttpResponseStatus.toJson(httpResponseStatus)))
    } catch (throwable: Throwable) {
        val response = BaseHttpResponse(throwable)
        return ListenableWorker.Result.failure(workDataOf("http_response_status" to HttpResponseStatus.toJson(response.httpResponseStatus)))
    }
}
