/*
 * Holds one customer postal address as five final strings that the constructor stores as passed,
 * null included, and that never change afterwards.
 */
package com.ixvatro.efa.mentzticketing.data;

/**
 * One postal address of the customer.
 */
public class MentzTicketingUserDataAddress {

	private final String firstname;
	private final String lastname;
	private final String street;
	private final String city;
	private final String company;

	public MentzTicketingUserDataAddress(String firstname, String lastname, String street, String city, String company) {
		this.firstname = firstname;
		this.lastname = lastname;
		this.street = street;
		this.city = city;
		this.company = company;
	}
}
