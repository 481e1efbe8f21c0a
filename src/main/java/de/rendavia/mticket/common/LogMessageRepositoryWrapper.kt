/*
 * Lets callers store a LogMessage without suspending. Dependencies are injected from the main
 * component during construction, and each insert then runs on the IO dispatcher.
 */
package de.rendavia.mticket.common

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.log.LogMessage
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogMessageRepositoryWrapper(context: Context) {

    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var logMessageRepository: LogMessageRepository

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    fun insertLogMessage(logMessage: LogMessage) {
        // A fresh scope per call makes the insert fire-and-forget: this method returns before the
        // row is written, and nothing cancels the job.
        CoroutineScope(coDispatchers.io).launch {
            logMessageRepository.insert(logMessage)
        }
    }
}
