/*
 * Marks a Ktor request with an auto-logout flag. shouldAutoLogout() with no argument stores true,
 * and a later call replaces the stored value.
 */
@file:JvmName("AutoLogoutInfoKt")

package de.rendavia.mobileservice.core

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.AttributeKey

val AutoLogoutAttributeKey = AttributeKey<Boolean>("AutoLogout")

fun HttpRequestBuilder.shouldAutoLogout(autoLogout: Boolean = true) {
    attributes.put(AutoLogoutAttributeKey, autoLogout)
}
