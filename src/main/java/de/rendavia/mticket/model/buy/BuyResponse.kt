/*
 * Turns the buy service's reply into an app-side result, with validation errors kept in separate
 * lists for product, account, customer consent, payment and general problems. It also holds the
 * optional order, browser redirect data, payment app and payment, plus the account layout blocks
 * and credits. fromDto builds every part through that part's own fromDto, and only the order
 * receives the given Instant. The check methods only read these lists and optional fields, so
 * callers can test error groups and choose between a browser redirect and an app call.
 */
package de.rendavia.mticket.model.buy

import de.rendavia.mobileservice.buy.dto.BuyResponseDto
import de.rendavia.mobileservice.buy.dto.OrderDto
import de.rendavia.mobileservice.buy.dto.PaymentAppDto
import de.rendavia.mobileservice.buy.dto.BrowserDataDto
import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.model.ValidationErrorDto
import de.rendavia.mobileservice.payment.dto.PaymentDto
import de.rendavia.mticket.model.BrowserData
import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.model.payment.app.PaymentApp
import de.rendavia.mticket.model.price.ValidationError
import de.rendavia.mticket.model.product.BaseLayoutBlock
import java.time.Instant

data class BuyResponse(
        val productErrors: List<ValidationError>,
        val accountErrors: List<ValidationError>,
        val accountBlocks: List<BaseLayoutBlock>,
        val customerConsentErrors: List<ValidationError>,
        val paymentErrors: List<ValidationError>,
        val errors: List<ValidationError>,
        val order: Order?,
        val browserData: BrowserData?,
        val paymentApp: PaymentApp?,
        val payment: Payment?,
        val credits: List<CreditInfo>
) {

    /**
     * Gives true only when browser data exists and carries a non-null redirectUrl, so browser data
     * without a redirect URL yields false; both checks work because browserData is a read-only
     * val.
     */
    fun requiresBrowserRequest(): Boolean =
            browserData != null && browserData.redirectUrl != null

    /**
     * This check does not look at browserData, so it and requiresBrowserRequest can both be true
     * for the same response.
     */
    fun requiresAppCall(): Boolean = paymentApp != null

    fun hasGeneralErrors(): Boolean = errors.isNotEmpty()

    fun hasPaymentErrors(): Boolean = paymentErrors.isNotEmpty()

    fun hasCustomerConsentErrors(): Boolean = customerConsentErrors.isNotEmpty()

    fun hasProductErrors(): Boolean = productErrors.isNotEmpty()

    fun hasAccountErrors(): Boolean = accountErrors.isNotEmpty()

    fun hasCredits(): Boolean = credits.isNotEmpty()

    companion object {
        // Each DTO list is mapped one to one and keeps its order, and a null order, browser, app
        // or payment becomes null here. The DTO's accountFields become accountBlocks, and credits
        // are converted as a whole list.
        fun fromDto(dto: BuyResponseDto, now: Instant): BuyResponse {
            return BuyResponse(
                    productErrors = dto.productErrors.map { validationErrorDto: ValidationErrorDto -> ValidationError.fromDto(validationErrorDto) },
                    accountErrors = dto.accountErrors.map { validationErrorDto: ValidationErrorDto -> ValidationError.fromDto(validationErrorDto) },
                    accountBlocks = dto.accountFields.map { layoutBlockDto: LayoutBlockDto -> BaseLayoutBlock.fromDto(layoutBlockDto) },
                    customerConsentErrors = dto.customerConsentErrors.map { validationErrorDto: ValidationErrorDto -> ValidationError.fromDto(validationErrorDto) },
                    paymentErrors = dto.paymentErrors.map { validationErrorDto: ValidationErrorDto -> ValidationError.fromDto(validationErrorDto) },
                    errors = dto.errors.map { validationErrorDto: ValidationErrorDto -> ValidationError.fromDto(validationErrorDto) },
                    order = dto.order?.let { orderDto: OrderDto -> Order.fromDto(orderDto, now) },
                    browserData = dto.browser?.let { browserData: BrowserDataDto -> BrowserData.fromDto(browserData) },
                    paymentApp = dto.app?.let { paymentAppDto: PaymentAppDto -> PaymentApp.fromDto(paymentAppDto) },
                    payment = dto.payment?.let { paymentDto: PaymentDto -> Payment.fromDto(paymentDto) },
                    credits = CreditInfo.fromCreditDtoList(dto.credits))
        }
    }


}
