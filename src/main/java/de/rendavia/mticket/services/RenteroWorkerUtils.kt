/*
 * Holds the worker output key for the HTTP status and a log tag.
 */
package de.rendavia.mticket.services

object RenteroWorkerUtils {

    const val HTTP_RESPONSE_STATUS = "http_response_status"
    const val TAG = "WorkerUtils"
}
