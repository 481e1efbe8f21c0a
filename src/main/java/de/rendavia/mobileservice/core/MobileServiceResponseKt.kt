/*
 * Reports whether the X-Eos-Dynamic-Content-Required header has the value 1.
 */
@file:JvmName("MobileServiceResponseKt")

package de.rendavia.mobileservice.core

import io.ktor.client.statement.HttpResponse

fun HttpResponse.isMajorCustomer(): Boolean =
    this.headers.contains("X-Eos-Dynamic-Content-Required", "1")
