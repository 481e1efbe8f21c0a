/*
 * Holds one server's settings as an immutable value: required id, label, two URIs and a PKCE flag,
 * with nullable strings for every optional setting.
 */
package de.rendavia.mticket.model.tconnect

data class TConnectServer(
    val id: String,
    val authUri: String,
    val doneUri: String,
    val registrationDoneUri: String?,
    val requestCodeParameter: String?,
    val requestErrorParameter: String?,
    val requestErrorDescriptionParameter: String?,
    val label: String,
    val logoResourceIdentifier: String?,
    val personalDataUri: String?,
    val personalDataDoneUri: String?,
    val personalDataCancelUri: String?,
    val hasPKCE: Boolean,
)
