/*
 * Holds a payment app's id and package name, built from a PaymentAppDto by copying both fields,
 * with constant ids for comparing against known apps.
 */
package de.rendavia.mticket.model.payment.app

import de.rendavia.mobileservice.buy.dto.PaymentAppDto

open class PaymentApp(
    val id: String? = null,
    val packageName: String? = null
) {

    companion object {

        const val ID = "id"
        const val ID_MOBILE_PAY = "mobile_pay"
        const val ID_GOOGLE_PAY = "google_pay"

        fun fromDto(dto: PaymentAppDto) =
            PaymentApp(
                id = dto.id,
                packageName = dto.packageName
            )
    }
}
