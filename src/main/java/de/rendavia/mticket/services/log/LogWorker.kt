/*
 * Uploads stored log messages to a server in a periodic background job and removes them locally
 * once they are handled. scheduleWork enqueues a unique two-hour periodic job. Each run of doWork
 * first initialises the library and injects the repository and handler, then reads all stored
 * messages and sends them in batches of ten. A batch is deleted on status 200 and kept on 503. Any
 * other status, or an exception, retries the batch one message at a time. A failed batch makes the
 * whole run report failure.
 */
package de.rendavia.mticket.services.log

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.rendavia.mobileservice.log.LogRequestHandler
import de.rendavia.mobileservice.log.dto.LogMessageDto
import de.rendavia.mobileservice.log.dto.LogMessageParamDto
import de.rendavia.mobileservice.log.dto.LogRequestDto
import de.rendavia.mticket.common.DeviceUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.LogMessageRepository
import de.rendavia.mticket.common.NetworkTimeUtilsImpl
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.internal.RenteroLibraryInternal
import de.rendavia.mticket.model.log.LogMessage
import java.util.concurrent.TimeUnit
import javax.inject.Inject

internal class LogWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * These fields are set by the inject call in doWork, and reading them before that throws
     * because they are lateinit.
     */
    @Inject
    internal lateinit var logMessageRepository: LogMessageRepository

    @Inject
    internal lateinit var logRequestHandler: LogRequestHandler

    @Inject
    internal lateinit var networkTimeUtils: NetworkTimeUtilsImpl

    companion object {
        private const val TAG = "LogWorker"

        fun scheduleWork(context: Context, delaySeconds: Long) {
            // Two hours is the repeat interval, and delaySeconds only postpones the first run.
            val logWorkRequest = PeriodicWorkRequest.Builder(LogWorker::class.java, 2, TimeUnit.HOURS)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build()

            val workManager = WorkManager.getInstance(context)
            // The class name serves as the unique work name, so with REPLACE a new call supersedes
            // any job already enqueued under it.
            workManager.enqueueUniquePeriodicWork(LogWorker::class.java.name,
                ExistingPeriodicWorkPolicy.REPLACE,
                logWorkRequest)
        }
    }

    override suspend fun doWork(): Result {
        LogCat.v(TAG, "doWork()")

        // Both steps must run before any injected field below is used.
        RenteroLibraryInternal.init(applicationContext)
        MainComponentLocator.getMainComponent(applicationContext).inject(this)
        // Without a connection the run fails and leaves every stored message in place.
        if (!DeviceUtils.isConnectedToInternet(applicationContext)) {
            return Result.failure()
        }

        var isProcessedAllSuccessfully = true
        val messages: List<LogMessage> = logMessageRepository.getAll()
        // For example, 23 stored messages give chunks of 10, 10 and 3, while no messages give an
        // empty list and an immediate success.
        val chunks = messages.chunked(10)
        if (chunks.isEmpty()) {
            return Result.success()
        }

        // Every chunk is attempted, even after an earlier one has failed.
        chunks.forEach { chunk ->
            val result = sendMessagesInBulk(chunk)
            if (result == Result.failure()) {
                isProcessedAllSuccessfully = false
            }
        }

        return if (isProcessedAllSuccessfully) {
            Result.success()
        } else {
            Result.failure()
        }
    }

    private suspend fun sendMessagesInBulk(messages: List<LogMessage>): Result {
        try {
            val result = logRequestHandler.sendMessage(messages.toDto())

            // If the request throws, the catch below retries the batch one message at a time.
            return when (result.statusCode) {
                200 -> {
                    deleteLogMessages(messages)
                    Result.success()
                }

                // The whole batch stays stored for a later run, and no single sends are tried.
                503 -> {
                    return Result.failure()
                }

                else -> {
                    sendMessagesIndividually(messages)
                }
            }
        } catch (t: Throwable) {
            LogCat.stackTrace(TAG, t)
            return sendMessagesIndividually(messages)
        }
    }

    private suspend fun sendMessagesIndividually(messages: List<LogMessage>): Result {
        var isProcessedAllSuccessfully = true
        messages.forEach { message ->
            try {
                val response = logRequestHandler.sendMessage(listOf(message).toDto())
                // Messages are kept only on server errors, so they can be retried later
                if (response.statusCode !in 500..599) {
                    logMessageRepository.deleteLogMessage(message.message, message.messageCode)
                }
            } catch (t: Throwable) {
                // A message whose single send throws is still deleted, but the run is marked as
                // failed.
                logMessageRepository.deleteLogMessage(message.message, message.messageCode)
                isProcessedAllSuccessfully = false
            }
        }

        return if (isProcessedAllSuccessfully) {
            Result.success()
        } else {
            Result.failure()
        }
    }

    private suspend fun deleteLogMessages(logs: List<LogMessage>) {
        logs.forEach {
            logMessageRepository.deleteLogMessage(it.message, it.messageCode)
        }
    }

    /**
     * Copies each stored message and its parameters field by field into the request body that the
     * handler sends.
     */
    private fun List<LogMessage>.toDto() =
        LogRequestDto(logs = this.map { message ->
            LogMessageDto(
                messageCode = message.messageCode,
                message = message.message,
                params = message.params.map { param ->
                    LogMessageParamDto(
                        key = param.key,
                        value = param.value
                    )
                }
            )
        })

}
