package de.rendavia.mticket.model.manifest

import android.util.Base64
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The basic auth token for the static files of a host: "user:password" of its first htaccess
 * entry, Base64 encoded.
 */
class HtaccessHeaderUseCaseImpl @Inject constructor(
    private val repository: HtaccessRepository,
) {
    /**
     * @return the matching entry (null when there is none) and its token ("" without an entry)
     */
    suspend fun getBase64Token(protocol: String, port: Int, host: String): Pair<SimpleHtaccessStorageEntry?, String> =
        withContext(Dispatchers.IO) {
            val entry = repository.getAllWithMatchingURLBlocking(URL(protocol, host, port, "/")).firstOrNull()
            val token = entry?.let {
                Base64.encodeToString("${it.username}:${it.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            } ?: ""
            entry to token
        }
}
