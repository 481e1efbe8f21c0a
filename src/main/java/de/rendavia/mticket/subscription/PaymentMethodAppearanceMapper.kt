package de.rendavia.mticket.subscription

import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.subscription.api.SubscriptionPaymentMethod
import de.rendavia.mobileservice.subsciptions.dto.SubscriptionPaymentMethodDto
import de.rendavia.mticket.helper.CoilDrawableWrapper
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper
import javax.inject.Inject

/**
 * How a subscription's payment method looks: its logo (the downloaded resource, else the image
 * at its URL), its name and its detail text.
 */
class PaymentMethodAppearanceMapper @Inject constructor(
    private val resourceRepositoryWrapper: ResourceRepositoryWrapper,
    private val coilDrawableWrapper: CoilDrawableWrapper,
) {
    suspend fun map(dto: SubscriptionPaymentMethodDto): SubscriptionPaymentMethod {
        val logo = dto.logoResourceIdentifier?.let { resourceRepositoryWrapper.getDrawableByIdentifier(it) }
            ?: coilDrawableWrapper.loadDrawable(dto.logoUrl)
        return SubscriptionPaymentMethod(
            image = CoilDrawableWrapper.LoadedImage(logo),
            headline = LiteralText(dto.name),
            subtitle = LiteralText(dto.detailText),
        )
    }
}
