package de.rendavia.mticket.services.resources

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mobileservice.manifest.dto.ManifestResponseDto
import de.rendavia.mobileservice.resource.ResourceRequestHandler
import de.rendavia.mobileservice.resource.dto.ResourceListResponseDto
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.crypto.HashAlgorithms
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.exception.HttpResponseStatusException
import de.rendavia.mticket.model.resource.Resource
import de.rendavia.mticket.request.BaseHttpResponse
import de.rendavia.mticket.request.HttpResponseStatus
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.inject.Inject

/**
 * Background worker for resource files.
 */
class ResourceWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Input key for the resource hash of the manifest. It is compared case-insensitively
         * with the stored resource hash.
         */
        private val KEY_EXTRA_HASH = ResourceWorker::class.java.name + ".HASH"
        const val ACTION_FILE_LOADED = 10

        const val KEY_PROGRESS_TYPE = "ProgressType"
        const val KEY_RESULT_PATH = "RESULT_PATH"
        const val KEY_RESULT_RESOURCE = "RESULT_RESOURCE"

        private const val TAG = "ResourceWorker"

        fun scheduleWork(context: Context, manifest: ManifestResponseDto): UUID {
            val workManager = WorkManager.getInstance(context)
            val request = OneTimeWorkRequest.Builder(ResourceWorker::class.java).setInputData(
                workDataOf(KEY_EXTRA_HASH to manifest.resources)
            ).build()
            // With KEEP, a request made while work of this name is pending or running is dropped
            // and the existing work continues.
            workManager.enqueueUniqueWork(
                ResourceWorker::class.java.name,
                ExistingWorkPolicy.KEEP,
                request
            )
            return request.id
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context)
                .cancelUniqueWork(ResourceWorker::class.java.name)
        }

        fun isRunning(context: Context): Boolean {
            // get() blocks until the query finishes, so this should not run on the main thread.
            val workInfoList = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(ResourceWorker::class.java.name).get()
            for (i in workInfoList) {
                if (i.state == WorkInfo.State.RUNNING) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Represents the verification or update process.
     */
    private enum class ResourceWorkerMode {
        MODE_VERIFY, MODE_UPDATE
    }

    @Inject
    lateinit var resourceRepository: ResourceRepository

    @Inject
    lateinit var resourceRequestHandler: ResourceRequestHandler

    @Inject
    lateinit var resourceDownloadUseCase: ResourceDownloadUseCase

    override suspend fun doWork(): Result {
        // Injection must run before any injected field is read.
        MainComponentLocator.getMainComponent(applicationContext).inject(this)

        // Determine the mode.
        val oldResourceHash = resourceRepository.getResourceHash()
        val newResourceHash = inputData.getString(KEY_EXTRA_HASH)
        // Verify only when both hashes match ignoring case, e.g. "AB12" and "ab12", or when both
        // are null. A null new hash with a stored hash selects update.
        val workerMode = if (if (newResourceHash != null) newResourceHash.equals(oldResourceHash, ignoreCase = true) else null == oldResourceHash) {
            ResourceWorkerMode.MODE_VERIFY
        } else {
            ResourceWorkerMode.MODE_UPDATE
        }

        return try {
            // Find the resources.
            val resources = mutableListOf<Resource>()
            if (workerMode == ResourceWorkerMode.MODE_VERIFY) {
                // Collect the old data from the database.
                resources.addAll(resourceRepository.getAll())
            } else {
                // Fetch the new data and build a list.
                var oldResources: List<Resource>? = null
                // Without a new hash the list stays empty, so nothing is inserted or verified, but
                // orphaned files are still deleted against the stored entries.
                if (newResourceHash != null) {
                    // Download the new data and rebuild.
                    val request = resourceRequestHandler.getResourceList() as MobileServiceResponse.ResponseResult<*>
                    val response = request.result
                    val resourceListResponseDto = response as ResourceListResponseDto
                    val resourceHash = resourceListResponseDto.hash
                    if (resourceHash != null) {
                        // This is read before insertAll, so it holds the entries stored under this
                        // hash before the new list is written.
                        oldResources = resourceRepository.getAllByResourceHash(resourceHash)
                    }
                    resources.addAll(resourceListResponseDto.toModel(resourceHash))
                }
                // Store the new entries.
                resourceRepository.insertAll(resources)

                // Delete orphaned files.
                deleteOldFiles(resourceRepository.getAll())

                // Notify about the previous resources.
                oldResources?.forEach { notifyChanged(it, null) }
            }

            // Verify or update the files.
            var ok = true
            for (resource in resources) {
                // The call comes first so that every resource is verified even after an earlier
                // failure; "ok && verify" would skip the rest.
                ok = verifyResource(resource) && ok
            }

            if (ok) Result.success() else Result.retry()
        } catch (e: HttpResponseStatusException) {
            val httpResponseStatus = e.httpResponseStatus
            if (httpResponseStatus == null) {
                // -1 stands in when the exception carries no status.
                val failResultData = workDataOf("http_response_status" to HttpResponseStatus.toJson(HttpResponseStatus(-1)))
                Result.failure(failResultData)
            } else {
                val failResultData = workDataOf("http_response_status" to HttpResponseStatus.toJson(httpResponseStatus))
                Result.failure(failResultData)
            }
        } catch (e: RenteRoException) {
            LogCat.stackTrace("WorkerUtils", e)
            val newStatusJson = HttpResponseStatus.toJson(HttpResponseStatus(e.statusCode).apply {
                serverMessage = e.exceptionMessage.message
            })
            val failResultData = workDataOf("http_response_status" to newStatusJson)
            Result.failure(failResultData)
        } catch (throwable: Throwable) {
            val httpResponse = BaseHttpResponse(throwable)
            val failResultData = workDataOf("http_response_status" to HttpResponseStatus.toJson(httpResponse.httpResponseStatus))
            Result.failure(failResultData)
        }
    }

    /**
     * Verifies or downloads the resource file.
     *
     * @param resource The resource to verify.
     * @return True if verified. False otherwise.
     */
    @Throws(IOException::class)
    private suspend fun verifyResource(resource: Resource): Boolean {
        // Build the destination file.
        val parent = FileUtils.getResourceRoot(applicationContext)
        val path = FileUtils.getPathForHash(parent, resource.hash)
        val destFile = File(path)

        // Check whether the file exists and the hash matches.
        val ok = verifyFile(resource, destFile)
        // A file that is already valid is neither downloaded nor reported.
        if (ok) {
            return true
        }

        // Download the file.
        return resourceDownloadUseCase.downloadFile(resource, destFile).also {
            // The progress is reported whether or not the download succeeded.
            notifyChanged(resource, destFile)
        }
    }

    /**
     * Returns true if the hashes of a file matches the one in the resource.
     *
     * @param remoteResource The remote resource with the valid hash.
     * @param destFile       The path to the file.
     * @return True if the file exists and the hash matches.
     */
    private fun verifyFile(remoteResource: Resource, destFile: File): Boolean {
        // The algorithm is chosen from the expected hash itself.
        val hashAlgo = HashAlgorithms.detectShaHashAlgo(remoteResource.hash)
        val outputHash = FileUtils.getHash(hashAlgo, destFile)
        // A null hash counts as a mismatch.
        return outputHash != null && outputHash.equals(remoteResource.hash, ignoreCase = true)
    }

    /**
     * Builds a resource model instance.
     *
     * @param resourceHash The collection hash of the resource list.
     * @return The model instance.
     */
    private fun ResourceListResponseDto.toModel(resourceHash: String): List<Resource> {
        val list = mutableListOf<Resource>()
        for (dto in resources) {
            list.add(
                Resource(
                    dto.identifier, dto.hash, dto.mimeType, dto.size, dto.url, resourceHash
                )
            )
        }
        return list
    }

    /**
     * Notify the observer that the loading progress has changed.
     *
     * @param resource The new resource.
     */
    private suspend fun notifyChanged(resource: Resource, destFile: File?) {
        // Loaded files carry their path; calls with a null file send only the resource JSON.
        setProgress(if (destFile != null) workDataOf(
                KEY_PROGRESS_TYPE to ACTION_FILE_LOADED,
                KEY_RESULT_RESOURCE to Resource.toJson(resource),
                KEY_RESULT_PATH to destFile.path
            ) else workDataOf(
                KEY_PROGRESS_TYPE to ACTION_FILE_LOADED,
                KEY_RESULT_RESOURCE to Resource.toJson(resource)
            ))
    }

    /**
     * Deletes all files which are not in the list.
     *
     * @param resources The list of resources in use.
     */
    private fun deleteOldFiles(resources: List<Resource>) {
        val root = FileUtils.getResourceRoot(applicationContext)

        // Collect all current files.
        val files = ArrayList<File>()
        FileUtils.getFileList(File(root), files)

        // Remove all known resources.
        for (resource in resources) {
            // The path is built under "tick" and matched only by suffix, so only the hash-derived
            // tail has to agree with files under the real root.
            val path = FileUtils.getPathForHash("tick", resource.hash)

            // Remove the first file whose path ends with the resource path.
            for (i in files.indices) {
                val file = files[i]
                if (file.path.endsWith(path)) {
                    // Removing inside the index loop only works because of the break. Each
                    // resource keeps just one matching file.
                    files.removeAt(i)
                    break
                }
            }
        }

        // Delete all files.
        for (file in files) {
            // Whatever is left matches no stored resource.
            FileUtils.deleteWithParents(file)
        }
    }
}
