package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.json.JsonObject

/**
 * Free-form parameters of a browser step, passed on as JSON.
 */
typealias ParametersDto = JsonObject
