package de.rendavia.mobility.ticket.api

/**
 * Exception type to inform about issues with a fetched ticket.
 *
 * @property reason what exactly caused the exception.
 */
public class TicketException(public val reason: Reason, cause: Throwable? = null) : RuntimeException(cause) {

    /**
     * Every TicketException carries exactly one of these reasons, while the underlying cause is
     * optional and defaults to null.
     */
    public enum class Reason {
        /**
         * Ticket is expired
         */
        Expired,

        /**
         * The ticket could not be found
         */
        NotFound,

        /**
         * Ticket is invalid
         */
        Invalid,
    }
}
