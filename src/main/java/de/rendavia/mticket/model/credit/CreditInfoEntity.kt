package de.rendavia.mticket.model.credit

/**
 * A credit of the customer (e.g. a prepaid amount), as stored in the table `credit`.
 */
data class CreditInfoEntity(
    val id: Long,
    val productIdentifier: String?,
    val name: String,
    val description: String,
    val creditText: String,
)
