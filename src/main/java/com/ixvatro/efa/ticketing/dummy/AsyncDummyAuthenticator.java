package com.ixvatro.efa.ticketing.dummy;

import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.Random;

/**
 * Login of the test backend: after AsyncDummyMobileTicketing.DELAY it lets the user in, or
 * refuses at random (one try in RANDOM_MAX), on a background thread.
 */
public class AsyncDummyAuthenticator {

	Random random = new Random();

	public void login(final AuthenticatorCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(AsyncDummyMobileTicketing.DELAY);
				} catch (InterruptedException e) {
				}
				if (random.nextInt(AsyncDummyMobileTicketing.RANDOM_MAX) == 0) {
					callback.onExceptionThrown(new MobileTicketingException("Login refused"));
				} else {
					callback.onUserLoggedIn();
				}
			}
		}).start();
	}
}
