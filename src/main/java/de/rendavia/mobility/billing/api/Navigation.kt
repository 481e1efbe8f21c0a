package de.rendavia.mobility.billing.api

object Navigation {

    // FROM billing TO details of the journey this billing entity is associated with
    const val FROM_BILLING_DETAIL_TO_JOURNEY_DETAIL_ROUTE = "fragment_journey_detail/{journeyId}"

    /**
     * The braced segment is an argument placeholder and must be replaced by a real value before
     * navigating.
     */
    const val FROM_BILLING_LIST_TO_BILLING_DETAIL_ROUTE = "fragment_billing_detail/{selectedDate}"
}
