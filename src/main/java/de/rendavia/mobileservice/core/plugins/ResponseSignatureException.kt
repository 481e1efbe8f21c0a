/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package de.rendavia.mobileservice.core.plugins

public class ResponseSignatureException(
    message: String
) : RuntimeException(message)
