package de.rendavia.bestprice.model;

import java.io.Serializable;

/**
 * Stand-in for the journey model of the BestPrice SDK (the check-in/check-out fare engine behind
 * XiXo, served by no registry). The shop only hands it through to the SDK's dashboard
 * (RenteroLibrary.showBestPriceDashboard, XiXoFeatureProvider); this build's XiXoAccessor opens
 * no dashboard, and nothing here reads or builds a journey.
 */
public class BestPriceJourney implements Serializable {
}
