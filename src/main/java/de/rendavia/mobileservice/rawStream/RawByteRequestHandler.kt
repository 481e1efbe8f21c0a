package de.rendavia.mobileservice.rawStream

import de.rendavia.mobileservice.core.MobileServiceResponse

/**
 * Fetches the raw bytes behind a URL through the service client.
 */
interface RawByteRequestHandler {
    suspend fun getBytes(url: String): MobileServiceResponse.ResponseResult<ByteArray>
}
