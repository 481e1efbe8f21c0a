package de.rendavia.mobileservice.login

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobileservice.login.dto.LoginResponseDto

/**
 * Performs login and logout requests against the mobile service.
 */
public interface LoginRequestHandler {

    /**
     * Executes the login request.
     *
     * Throws an exception if the request could not be completed.
     *
     * @param dto the authentication request information
     * @return information about the successful authentication.
     */
    public suspend fun login(dto: LoginRequestDto?): MobileServiceResponse.AuthorizationEndpointResult<LoginResponseDto>

    /**
     * Executes the logout request.
     */
    public suspend fun logout(): MobileServiceResponse.EmptyResponse
}
