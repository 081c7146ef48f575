/*
 * Mutable client record sent to the web service: nullable fields with getters, a few setters, and
 * a nested Id type whose text form is its value. The builder tests fill one and pass it, with a
 * map of typed values, to build an add-or-update request. There a client carrying both id and
 * uniqueId is sent as an update, and a blank one as a new client. Typed values equal to the
 * client's own are left out.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.core.domain.SubscriberClientId;

import java.util.Date;

public class Client {

	/**
	 * Printed straight into request text, since Id.toString yields the raw value, e.g. Id("100")
	 * gives 100.
	 */
	private Id id;
	private String gender;
	private String firstName;
	private String middleName;
	private String lastName;
	private String email;
	private String addressLine1;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	private String mobilePhone;
	private String emailOptIn;
	private String homePhone;
	private String workPhone;
	private String referredBy;
	private String emergencyContactInfoName;
	private String emergencyContactInfoPhone;
	private String emergencyContactInfoRelationship;
	private String emergencyContactInfoEmail;
	private Date birthDate;
	/**
	 * Only the location's ID is carried; the builder tests write a typed home location ID only
	 * when it differs from this one's.
	 */
	private Location homeLocation;
	/**
	 * Null when no card is on file; the builder tests then write a typed card value as escaped
	 * text instead of card parts.
	 */
	private ClientCreditCard clientCreditCard;
	/**
	 * With this and id both set, the builder tests expect an Update action; a client with neither
	 * is sent as AddNew.
	 */
	private SubscriberClientId uniqueId;

	public Id getId() {
		return id;
	}

	public void setId(final Id id) {
		this.id = id;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(final String gender) {
		this.gender = gender;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountry() {
		return country;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getEmailOptIn() {
		return emailOptIn;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public String getReferredBy() {
		return referredBy;
	}

	public String getEmergencyContactInfoName() {
		return emergencyContactInfoName;
	}

	public String getEmergencyContactInfoPhone() {
		return emergencyContactInfoPhone;
	}

	public String getEmergencyContactInfoRelationship() {
		return emergencyContactInfoRelationship;
	}

	public String getEmergencyContactInfoEmail() {
		return emergencyContactInfoEmail;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public Location getHomeLocation() {
		return homeLocation;
	}

	public void setHomeLocation(final Location homeLocation) {
		this.homeLocation = homeLocation;
	}

	public ClientCreditCard getClientCreditCard() {
		return clientCreditCard;
	}

	public void setClientCreditCard(final ClientCreditCard clientCreditCard) {
		this.clientCreditCard = clientCreditCard;
	}

	public SubscriberClientId getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final SubscriberClientId uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * A client's ID in the web service; its text form is its value.
	 */
	public static class Id {
		private final String value;

		public Id(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}
	}// Id
}
