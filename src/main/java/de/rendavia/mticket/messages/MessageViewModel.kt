/*
 * Filters manifest messages by their stored display history and saves history changes.
 * presentMessages streams the repository's messages. filterMessagesByHistory drops messages that
 * were cancelled in this session, blocked for good, or already shown within their daily, weekly or
 * monthly interval, with interval starts taken from network time. updateHistory writes history
 * back in the background.
 */
package de.rendavia.mticket.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.manifest.Message
import de.rendavia.mticket.model.manifest.MessageHistory
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import javax.inject.Inject
import kotlinx.coroutines.launch

class MessageViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val networkTimeUtils: NetworkTimeUtils
) : ViewModel() {

    /**
     * asLiveData collects the repository stream only while the LiveData has active observers.
     */
    val presentMessages: LiveData<List<Message>> = messageRepository.getAll().asLiveData()

    /**
     * Changes the passed list in place and returns that same list.
     */
    fun filterMessagesByHistory(messages: MutableList<Message>): List<Message> {
        val networkTime: Date = Date(networkTimeUtils.getNetworkTime())
        val calendarInstance = GregorianCalendar.getInstance()
        calendarInstance.time = networkTime
        calendarInstance.set(Calendar.SECOND, 0)
        calendarInstance.set(Calendar.MINUTE, 0)
        calendarInstance.set(Calendar.HOUR_OF_DAY, 0)
        val beginningOfDay = Date(calendarInstance.timeInMillis)
        // For example, a Thursday moves to that week's Monday when the locale starts weeks on
        // Monday.
        calendarInstance.set(Calendar.DAY_OF_WEEK, calendarInstance.firstDayOfWeek)
        val beginningOfWeek = Date(calendarInstance.timeInMillis)
        // Restarts from the day start because the week step may have moved into the previous
        // month.
        calendarInstance.time = beginningOfDay
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1)
        val beginningOfMonth = Date(calendarInstance.timeInMillis)
        // remove() here is the iterator's, which drops the current message without breaking the
        // iteration.
        with(messages.iterator()) {
            forEach {
                val history = it.getHistory()
                if (history != null) {
                    val lastShownDate: Date? = history.getLastShownDate()
                    val lastCancelDate: Date? = history.getLastCancelDate()
                    // The first matching branch wins. Messages without history stay, and so do
                    // messages that were never shown and not excluded above.
                    when {
                        getCurrentSessionId() == history.getLastCancelSessionId() -> remove()                                              // if message was marked as canceled in this session
                        history.shouldNeverShowAgain() -> remove()
                        history.getLastCancelSessionId()?.isNotEmpty() == true && "once" == it.getInterval() -> remove() // Remove if any session has canceled the message and interval is 'once'
                        lastShownDate != null -> {

                            // take into account interval
                            when {
                                // Daily messages drop only if they were shown since today's start
                                // and cancelled at some point. Weekly and monthly ones drop
                                // whenever they were shown within the current period. For example,
                                // a weekly message shown on Tuesday stays hidden until the next
                                // week begins.
                                compareDateRange(
                                    lastShownDate,
                                    beginningOfDay
                                ) && it.getInterval() == "daily" && lastCancelDate != null -> remove()
                                compareDateRange(
                                    lastShownDate,
                                    beginningOfWeek
                                ) && it.getInterval() == "weekly" -> remove()
                                compareDateRange(
                                    lastShownDate,
                                    beginningOfMonth
                                ) && it.getInterval() == "monthly" -> remove()
                            }
                        }
                    }
                }
            }
        }
        return messages
    }

    private fun compareDateRange(lastShown: Date, beginningOfInterval: Date): Boolean {
        return lastShown.time >= beginningOfInterval.time
    }

    /**
     * Returns at once. The write runs in viewModelScope and is cancelled if the ViewModel is
     * cleared first.
     */
    fun updateHistory(history: MessageHistory) {
        viewModelScope.launch {
            messageRepository.updateHistory(history)
        }
    }

    /**
     * This value is constant for the whole process, which ties the same-session cancel check to
     * this run.
     */
    fun getCurrentSessionId(): String {
        return MessageSession.sessionId
    }
}
