/*
 * Holds a message tagged as success, warning, error or plain text.
 */
package de.rendavia.mobility.billing.api

data class InfoText(
    val type: InfoTextType,
    val message: String,
) {
    enum class InfoTextType {
        SUCCESS,
        WARNING,
        ERROR,
        PLAIN,
    }
}
