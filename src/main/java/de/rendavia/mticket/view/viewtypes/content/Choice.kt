package de.rendavia.mticket.view.viewtypes.content

/**
 * One option of a choice field: the key that is sent and the value that is shown.
 */
data class Choice(val key: String?, val value: String)
