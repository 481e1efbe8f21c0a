/*
 * Fetches the mobile service manifest either by a direct JSON POST or through the static request
 * handler. When the static lookup fails, it can fall back to that POST. The direct path posts an
 * empty JSON object to the manifest resource and returns the decoded body together with the
 * numeric HTTP status.
 */
package de.rendavia.mobileservice.manifest

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.staticrequest.StaticRequestHandler
import de.rendavia.mobileservice.manifest.dto.ManifestRequestDto
import de.rendavia.mobileservice.manifest.dto.ManifestResponseDto
import de.rendavia.mobileservice.manifest.resource.ManifestResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ManifestRequestHandlerImpl (
    private val client: ClientProvider,
    private val staticRequestHandler: StaticRequestHandler
) : ManifestRequestHandler {
    override suspend fun getManifest(): MobileServiceResponse.ResponseResult<ManifestResponseDto> {
        val response = client.client.post(ManifestResource()) {
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        // The body is decoded whatever the status is, so a non-success response must still parse
        // as ManifestResponseDto.
        val dto: ManifestResponseDto = response.body()
        return MobileServiceResponse.ResponseResult(dto, response.status.value)
    }

    override suspend fun getStaticManifest(dto: ManifestRequestDto, fallbackToNonStatic: Boolean): MobileServiceResponse.ResponseResult<ManifestResponseDto> =
        try {
            staticRequestHandler.getStatic("manifest", dto.htaccess, ManifestResponseDto.serializer())
        } catch (e: Throwable) {
            // Every Throwable from the static lookup arrives here; with fallback disabled it is
            // rethrown unchanged.
            if (fallbackToNonStatic) {
                getManifest()
            } else {
                throw e
            }
        }
}
