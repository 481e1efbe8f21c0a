/*
 * Three result shapes for a service call: a decoded body with its status code, a status code
 * alone, and an authorization result that also carries a dynamic-content flag.
 */
package de.rendavia.mobileservice.core

sealed class MobileServiceResponse<out T> {

    /**
     * Wrapper for Response with result and status code
     */
    data class ResponseResult<out T>(val result: T, val statusCode: Int) :
        MobileServiceResponse<T>()

    /**
     * Typed as Nothing, so it can stand in for a response of any T.
     */
    data class EmptyResponse(val statusCode: Int) :
        MobileServiceResponse<Nothing>()

    data class AuthorizationEndpointResult<out T : Any>(
        val result: T,
        val statusCode: Int,
        val isDynamicContentRequired: Boolean,
    ) : MobileServiceResponse<T>()
}
