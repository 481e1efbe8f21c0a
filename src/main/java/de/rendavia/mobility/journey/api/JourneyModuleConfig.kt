/*
 * Configuration the journey module reads: two Int values and a development-environment flag.
 */
package de.rendavia.mobility.journey.api

interface JourneyModuleConfig {
    val feedbackUrl: Int
    val selfPromotionStr: Int
    val isDevEnvironment: Boolean
}
