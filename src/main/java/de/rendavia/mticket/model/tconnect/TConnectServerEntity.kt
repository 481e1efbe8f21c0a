/*
 * Holds the same server settings as TConnectServer, reordered and with shorter names for the
 * parameter and logo fields.
 */
package de.rendavia.mticket.model.tconnect

data class TConnectServerEntity(
    val id: String,
    val label: String,
    val authUri: String,
    val doneUri: String,
    val registrationDoneUri: String?,
    val requestCodeParam: String?,
    val requestErrorParam: String?,
    val requestErrorDescriptionParam: String?,
    val logoIdentifier: String?,
    val personalDataUri: String?,
    val personalDataDoneUri: String?,
    val personalDataCancelUri: String?,
    val hasPKCE: Boolean,
) {
    companion object {
        /**
         * Table name, kept compile-time so annotation arguments can use it.
         */
        const val TABLE_NAME = "tconnect_server"
    }
}
