/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package de.rendavia.mticket.backend.structure;

public class PortFormatException extends Exception {

    public PortFormatException(String message) {
        super(message);
    }
}
