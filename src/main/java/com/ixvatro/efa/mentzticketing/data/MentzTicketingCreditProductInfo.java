package com.ixvatro.efa.mentzticketing.data;

/**
 * Credit data of a product: how many credits buying it adds, and the SKU of the product that
 * charges the credit (null when the product is not bought with credit).
 */
public class MentzTicketingCreditProductInfo {

	private final int numberOfCreditsToAdd;
	private final String chargeSKU;

	public MentzTicketingCreditProductInfo(int numberOfCreditsToAdd, String chargeSKU) {
		this.numberOfCreditsToAdd = numberOfCreditsToAdd;
		this.chargeSKU = chargeSKU;
	}

	public int getNumberOfCreditsToAdd() {
		return numberOfCreditsToAdd;
	}

	public String getChargeSKU() {
		return chargeSKU;
	}
}
