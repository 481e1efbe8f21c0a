/*
 * Finds the earliest state-end date among the given ticket metas, starting from the caller's
 * fallback.
 */
package de.rendavia.mticket.model.ticket

import android.content.Context

import java.util.Date

object TicketListHelper {
    fun getNextStateChangeDate(
        context: Context,
        ticketList: List<BaseTicketMeta>,
        fallback: Date
    ): Date {
        var nextChangeDate = fallback
        for (baseTicketMeta in ticketList) {
            val state = baseTicketMeta.getTicketState(context, 0)
            // Metas without an end are skipped; only strictly earlier ends replace the candidate.
            if (state.hasEnd() && state.getEnd().before(nextChangeDate)) {
                nextChangeDate = state.getEnd()
            }
        }
        return nextChangeDate
    }
}
