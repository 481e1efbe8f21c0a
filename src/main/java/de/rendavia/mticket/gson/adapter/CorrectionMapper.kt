/*
 * Converts price corrections between the service DTOs and the app's model classes in both
 * directions, choosing the target class by the source's runtime subclass.
 */
package de.rendavia.mticket.gson.adapter

import de.rendavia.mobileservice.cartPrice.dto.CorrectionDto
import de.rendavia.mobileservice.cartPrice.dto.DateCorrectionDto
import de.rendavia.mobileservice.cartPrice.dto.SubProductCorrectionDto
import de.rendavia.mticket.model.price.Correction
import de.rendavia.mticket.model.price.DateCorrection
import de.rendavia.mticket.model.price.SubProductCorrection
import de.rendavia.mticket.model.product.ProductIdentifier

fun CorrectionDto.toModel(): Correction = when (this) {
    is DateCorrectionDto -> DateCorrection().apply {
        // Inside apply the receiver is the new model, so this@toModel reads from the DTO; type
        // records which subclass was built.
        type = "date"
        productIdentifier = this@toModel.productIdentifier?.let { ProductIdentifier.toModel(it) }
        fieldName = this@toModel.fieldName
        setFieldRequestBlock(this@toModel.fieldRequestBlock)
        message = this@toModel.message
        correctedValue = this@toModel.correctedValue
    }

    is SubProductCorrectionDto -> SubProductCorrection().apply {
        type = "subproduct"
        productIdentifier = this@toModel.productIdentifier?.let { ProductIdentifier.toModel(it) }
        fieldName = this@toModel.fieldName
        setFieldRequestBlock(this@toModel.fieldRequestBlock)
        message = this@toModel.message
        // The corrected value here is a product identifier, so it is converted like
        // productIdentifier; null stays null.
        correctedValue = this@toModel.correctedValue?.let { ProductIdentifier.toModel(it) }
    }
}

/**
 * Only date and subproduct corrections are mapped; any other Correction subclass throws
 * IllegalArgumentException.
 */
fun Correction.toDto(): CorrectionDto = when (this) {
    is DateCorrection -> DateCorrectionDto(productIdentifier.toDto(), fieldName, requestBlock, message, correctedValue)
    is SubProductCorrection -> SubProductCorrectionDto(
        productIdentifier.toDto(),
        fieldName,
        requestBlock,
        message,
        correctedValue.toDto()
    )
    else -> throw IllegalArgumentException("unexpected subclass")
}
