/*
 * Tags a Ktor request with an AuthInfo attribute. Calling authInfo() with no argument selects
 * UseAuthProvider.
 */
@file:JvmName("AuthInfoKt")

package de.rendavia.mobileservice.core

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.AttributeKey

val AuthInfoAttributeKey = AttributeKey<AuthInfo>("AuthInfo")

fun HttpRequestBuilder.authInfo(authInfo: AuthInfo = AuthInfo.UseAuthProvider) {
    attributes.put(AuthInfoAttributeKey, authInfo)
}
