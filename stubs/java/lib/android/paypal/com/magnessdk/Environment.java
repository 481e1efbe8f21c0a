/*
 * Stand-in for the PayPal device data collector ("Magnes"), which no registry here serves. It
 * collects a few device facts and derives the client metadata id from them locally; nothing is
 * sent anywhere.
 */
package lib.android.paypal.com.magnessdk;

public enum Environment {
    LIVE,
    SANDBOX
}
