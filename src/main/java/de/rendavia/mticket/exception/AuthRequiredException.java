/*
 * A checked exception that only hands its message on to the superclass.
 */
package de.rendavia.mticket.exception;

public class AuthRequiredException extends Exception {

    public AuthRequiredException(String message) {
        super(message);
    }
}
