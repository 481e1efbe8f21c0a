/*
 * A checked exception holding just the message its caller gives.
 */
package de.rendavia.mticket.exception;

public class InvalidSignatureException extends Exception {

    public InvalidSignatureException(String message) {
        super(message);
    }
}
