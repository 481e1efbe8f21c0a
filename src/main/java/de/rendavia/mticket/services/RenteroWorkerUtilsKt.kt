/*
 * Runs a worker body and turns any thrown error into a failed WorkManager result whose output data
 * holds an HTTP response status as JSON under the shared key. The catch blocks are tried in order
 * and the first match wins.
 */
@file:JvmName("RenteroWorkerUtilsKt")

package de.rendavia.mticket.services

import androidx.work.ListenableWorker
import androidx.work.workDataOf

import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.exception.HttpResponseStatusException
import de.rendavia.mticket.request.BaseHttpResponse
import de.rendavia.mticket.request.HttpResponseStatus

/**
 * Runs [work] and maps any thrown error to a failure result carrying the HTTP response status as JSON.
 */
internal inline fun runCatchingWithResult(work: () -> ListenableWorker.Result): ListenableWorker.Result {
    return try {
        work()
    } catch (e: HttpResponseStatusException) {
        // Falls back to a status with code -1 when the exception carries none.
        val responseStatusJson = e.httpResponseStatus?.let { HttpResponseStatus.toJson(it) }
            ?: HttpResponseStatus.toJson(HttpResponseStatus(-1))
        ListenableWorker.Result.failure(workDataOf(RenteroWorkerUtils.HTTP_RESPONSE_STATUS to responseStatusJson))
    } catch (e: RenteRoException) {
        LogCat.stackTrace(RenteroWorkerUtils.TAG, e)
        // Builds the status from the exception's code and copies its message into serverMessage.
        val responseStatus = HttpResponseStatus(e.statusCode).apply {
            serverMessage = e.exceptionMessage.message
        }
        val responseStatusJson = HttpResponseStatus.toJson(responseStatus)
        ListenableWorker.Result.failure(workDataOf(RenteroWorkerUtils.HTTP_RESPONSE_STATUS to responseStatusJson))
    } catch (t: Throwable) {
        // Any other throwable is wrapped in a BaseHttpResponse, and that response's status is
        // reported.
        val httpResponse = BaseHttpResponse(t)
        val responseStatusJson = HttpResponseStatus.toJson(httpResponse.httpResponseStatus)
        ListenableWorker.Result.failure(workDataOf(RenteroWorkerUtils.HTTP_RESPONSE_STATUS to responseStatusJson))
    }
}
