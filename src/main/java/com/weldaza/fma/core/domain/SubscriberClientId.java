/*
 * Immutable holder for one client ID string, set once in the constructor; null and empty values
 * pass through unchanged.
 */
package com.weldaza.fma.core.domain;

/**
 * A client's ID at the subscriber's site; empty until the client is added there.
 */
public class SubscriberClientId {

	private final String clientId;

	public SubscriberClientId(final String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}
}
