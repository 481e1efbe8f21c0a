/*
 * Fetches a resource's bytes and compares the status and hash with what the resource expects. Only
 * then does it write the bytes to the destination through a temporary file. A mismatch or any
 * thrown exception is stored as a log message carrying the resource identifier, and the method
 * returns false.
 */
package de.rendavia.mticket.services.resources

import android.content.Context
import de.rendavia.mobileservice.resource.ResourceRequestHandler
import de.rendavia.mobileservice.resource.dto.ResourceRequestDto
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.LogMessageRepository
import de.rendavia.mticket.crypto.HashAlgorithms
import de.rendavia.mticket.model.KeyValueParam
import de.rendavia.mticket.model.log.LogMessage
import de.rendavia.mticket.model.manifest.HtaccessHeaderUseCaseImpl
import de.rendavia.mticket.model.resource.Resource
import java.io.File
import java.net.URL
import javax.inject.Inject

/**
 * Downloads a resource file with the htaccess credentials of its host and keeps it only when its
 * content has the resource's hash.
 */
class ResourceDownloadUseCase @Inject constructor(
    private val context: Context,
    private val htaccessHeaderUseCase: HtaccessHeaderUseCaseImpl,
    private val resourceRequestHandler: ResourceRequestHandler,
    private val logMessageRepository: LogMessageRepository,
) {
    /**
     * @return true when the file holds the verified content afterwards
     */
    suspend fun downloadFile(resource: Resource, destFile: File): Boolean {
        return try {
            val url = URL(resource.url)
            // URL.getPort is -1 when the URL names no port, so an https URL without a port falls
            // back to the default 443.
            val port = if (url.port == -1) url.defaultPort else url.port
            // Only the second element of the returned pair is used; an empty token becomes null in
            // the request.
            val token = htaccessHeaderUseCase.getBase64Token(url.protocol, port, url.host).second
            val response = resourceRequestHandler.getResource(ResourceRequestDto(resource.url, token.ifEmpty { null }))
            val content = response.result
            // The algorithm is taken from the expected hash string itself, so both values are
            // computed the same way.
            val hash = HashAlgorithms.getHash(HashAlgorithms.detectShaHashAlgo(resource.hash), content)
            // Compared ignoring case, so hashes that differ only in letter case still match.
            if (response.statusCode != 200 || !hash.equals(resource.hash, ignoreCase = true)) {
                logFailure(resource, "status ${response.statusCode}, hash $hash")
                return false
            }
            destFile.parentFile?.mkdirs()
            // Written beside the target first, so a reader never sees a half-written file.
            val partFile = File(destFile.path + ".part")
            partFile.writeBytes(content)
            // The rename's own success is the method's result.
            partFile.renameTo(destFile)
        } catch (e: Exception) {
            // Catches URL parsing, request, hashing and file errors alike.
            LogCat.stackTrace(TAG, e)
            logFailure(resource, e.toString())
            false
        }
    }

    private suspend fun logFailure(resource: Resource, reason: String) {
        logMessageRepository.insert(
            LogMessage(MESSAGE_CODE, "resource download failed: $reason", KeyValueParam("identifier", resource.identifier))
        )
    }

    private companion object {
        const val TAG = "ResourceDownloadUseCase"
        const val MESSAGE_CODE = "resource_download"
    }
}
