/*
 * Immutable snapshot of a stored card, every part as text with no parsing or checks. The builder
 * tests show lastFour written as the CardNumber element, followed by CardHolder, with ExpYear
 * closing the card element.
 */
package com.weldaza.fma.model;

/**
 * The card on file for a client, every part as text.
 */
public class ClientCreditCard {

	private final String lastFour;
	private final String cardHolder;
	private final String city;
	private final String address;
	private final String state;
	private final String postalCode;
	private final String expMonth;
	private final String expYear;

	/**
	 * Eight same-typed strings, so the compiler cannot catch swapped arguments; city comes before
	 * address here, e.g. "Town" then "1 Road".
	 */
	public ClientCreditCard(final String lastFour, final String cardHolder, final String city, final String address,
			final String state, final String postalCode, final String expMonth, final String expYear) {
		this.lastFour = lastFour;
		this.cardHolder = cardHolder;
		this.city = city;
		this.address = address;
		this.state = state;
		this.postalCode = postalCode;
		this.expMonth = expMonth;
		this.expYear = expYear;
	}

	public String getLastFour() {
		return lastFour;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getExpMonth() {
		return expMonth;
	}

	public String getExpYear() {
		return expYear;
	}
}
