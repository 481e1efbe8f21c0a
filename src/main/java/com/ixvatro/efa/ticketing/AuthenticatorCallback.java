package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Told how a ticketing backend's login ends.
 */
public interface AuthenticatorCallback {

	/** The login request has gone out; the screen may show progress. */
	default void onAuthenticationProcessStarted() {
	}

	void onUserLoggedIn();

	void onExceptionThrown(MobileTicketingException e);
}
