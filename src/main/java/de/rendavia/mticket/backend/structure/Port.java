/*
 * Holds a port number that create accepts only in the inclusive range 0 to 65535, rejecting any
 * other value with PortFormatException.
 */
package de.rendavia.mticket.backend.structure;

public class Port {
    private int portNumber;

    public int get() {
        return portNumber;
    }

    /**
     * Package-private; leaves portNumber at 0.
     */
    Port() {
    }

    private Port(int port) {
        this.portNumber = port;
    }

    public static Port create(int port) throws PortFormatException {

        if (port < 0 || port > 65535) {
            throw new PortFormatException("The port must be between 0 and 65535.");
        }
        return new Port(port);
    }
}
