package de.rendavia.mticket.subscription

import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.core.utils.PersonalName
import de.rendavia.mobility.subscription.api.Price
import de.rendavia.mobility.subscription.api.Subscription
import de.rendavia.mobility.subscription.api.SubscriptionStatus
import de.rendavia.mobileservice.subsciptions.dto.SubscriptionDto
import de.rendavia.mticket.helper.CoilDrawableWrapper
import java.time.OffsetDateTime

private const val STATUS_ACTIVE = "active"
private const val STATUS_CANCELLED = "cancelled"

/**
 * The subscription as the subscription screens show it, with its product image and payment
 * method logo loaded. An active subscription can be cancelled until its termination date (now,
 * when it has none); a cancelled one runs until its termination date; any other is past.
 */
internal suspend fun buildSubscriptionModel(
    dto: SubscriptionDto,
    imageRequester: CoilDrawableWrapper,
    useCases: MobileShopSubscriptionUseCases,
): Subscription {
    val end = dto.terminationDate ?: OffsetDateTime.now()
    val status = when (dto.status.identifier) {
        STATUS_ACTIVE -> SubscriptionStatus.Active(null, end, dto.status.isTerminable)
        STATUS_CANCELLED -> SubscriptionStatus.Cancelled(null, end)
        else -> SubscriptionStatus.Past(end)
    }
    return Subscription(
        id = dto.id,
        status = status,
        name = LiteralText(dto.product.name),
        image = imageRequester.loadImage(dto.product.imageUrl),
        priceLong = dto.priceLong,
        price = Price(dto.product.price.amount, dto.product.price.currency),
        personalization = dto.personalization?.let { PersonalName(it.firstName, it.lastName) },
        paymentMethod = dto.paymentMethod?.let { useCases.paymentMethodMapper.map(it) },
    )
}
