package de.rendavia.mobility.billing.api

/**
 * Intent extra key carrying the ID of a payment method.
 */
const val EXTRA_PAYMENT_METHOD_ID = "de.rendavia.mobility.billing.PAYMENT_METHOD_ID"
