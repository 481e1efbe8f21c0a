/*
 * Holds a customer's profile, addresses and payment account state, and decides whether the
 * customer may buy. isEligibleToPurchase gives the error code priority over the state text.
 */
package com.ixvatro.efa.mentzticketing.data;

public class MentzTicketingUserData {

	/**
	 * The one positive error code that still allows a purchase.
	 */
	public static final int LOGPAYERROR_NOID_CHILDACCOUNT = 53;
	public static final String LOGPAYSTATE_ACTIVE = "ACTIVE";

	private final String customerId;
	private final String logpayId;
	private final String firstname;
	private final String gender;
	private final String lastname;
	private final String telephone;
	/**
	 * The array is stored and returned as given, not copied, so every holder shares and can change
	 * its elements.
	 */
	private final MentzTicketingUserDataAddress[] addresses;
	private final String logPayState;
	private final String paymentMethod;
	private final String paymentLabel;
	private final String logPayStateTime;
	private final int logPayErrorCode;

	/**
	 * The arguments take lastname before gender, which is not the order in which the fields are
	 * declared.
	 */
	public MentzTicketingUserData(String customerId, String logpayId, String firstname, String lastname, String gender, String telephone, MentzTicketingUserDataAddress[] addresses, String logPayState, String paymentMethod, String paymentLabel, String logPayStateTime, int logPayErrorCode) {
		this.customerId = customerId;
		this.logpayId = logpayId;
		this.firstname = firstname;
		this.lastname = lastname;
		this.gender = gender;
		this.telephone = telephone;
		this.addresses = addresses;
		this.logPayState = logPayState;
		this.paymentMethod = paymentMethod;
		this.paymentLabel = paymentLabel;
		this.logPayStateTime = logPayStateTime;
		this.logPayErrorCode = logPayErrorCode;
	}
	public boolean isEligibleToPurchase() {
		// Any positive error code decides on its own: 53 gives true, while 12 gives false even
		// with state ACTIVE. A code of zero or below falls through to the state check.
		if (this.getLogpayErrorCode() > 0) return this.getLogpayErrorCode() == LOGPAYERROR_NOID_CHILDACCOUNT;
		// With the constant on the left, a null state gives false instead of throwing. The match
		// is case-sensitive, so "active" fails.
		return LOGPAYSTATE_ACTIVE.equals(this.getLogPayState());
	}
	public String getCustomerId() {
		return customerId;
	}
	public String getLogpayId() {
		return logpayId;
	}

	public String getFirstname() {
		return firstname;
	}
	public String getGender() {
		return gender;
	}
	public String getLastname() {
		return lastname;
	}
	public String getTelephone() {
		return telephone;
	}
	public MentzTicketingUserDataAddress[] getAddresses() {
		return addresses;
	}
	public String getLogPayState() {
		return logPayState;
	}
	public String getPaymentMethod() {
		return paymentMethod;
	}
	public String getPaymentLabel() {
		return paymentLabel;
	}
	public String getLogPayStateTime() {
		return logPayStateTime;
	}
	public int getLogpayErrorCode() {
		return logPayErrorCode;
	}

}
