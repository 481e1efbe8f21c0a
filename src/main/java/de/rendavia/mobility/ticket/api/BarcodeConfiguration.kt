package de.rendavia.mobility.ticket.api

import java.time.Instant

/**
 * Configuration of a barcode code inside the ticket
 *
 * Documentation is available on the respective implementations.
 */
sealed interface BarcodeConfiguration {
    /**
     * Without fallbackAllowed, a failing security provider means no barcode is injected at all,
     * not a plain one.
     */
    data class Injected(
        val aztecCode: AztecCode.Raw,
        val securityProviderKey: TicketSecurityProviderKey,
        /**
         * An identifier of a div in the HTML that the barcode will be injected to
         */
        val placeHolder: String = "aztec_barcode",
        /**
         * Indicates if the barcode content can be injected accessible to the ticket view,
         * if the securityProvider should fail.
         * If the fallback is not allowed, but the security provider services are not available, no barcode will be injected.
         */
        val fallbackAllowed: Boolean = false,
        val securityProviderUsageRestriction: SecurityProviderUsageRestriction = SecurityProviderUsageRestriction()
    ) : BarcodeConfiguration

    /**
     * Both bounds default to null, so a default instance sets no time window;
     * injectUnsecuredOtherwise takes precedence over both bounds.
     */
    data class SecurityProviderUsageRestriction(
        val securityStart: Instant? = null,
        val securityEnd: Instant? = null,
        /**
         * Overrules securityStart and securityEnd, and injects a plain text AztecCode instantly
         */
        val injectUnsecuredOtherwise: Boolean = false
    )

    data object Embedded : BarcodeConfiguration
}
