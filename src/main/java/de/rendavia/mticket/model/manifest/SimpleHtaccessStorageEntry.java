/*
 * Htaccess storage entry for a single protocol and port, on top of the host, realm, username and
 * password held by the base class.
 */
package de.rendavia.mticket.model.manifest;

public class SimpleHtaccessStorageEntry extends BaseHtacccesStorageEntry {
    private String protocol;
    /**
     * Defaults to 0 until set.
     */
    private int port;

    public SimpleHtaccessStorageEntry() {

    }

    protected SimpleHtaccessStorageEntry(String host, String realm, String username, String password) {
        super(host, realm, username, password);
    }

    /**
     * Copies host, realm, username and password from any base entry and then sets the protocol and
     * port. MapHtaccessStorageEntry uses this constructor to expand its map.
     */
    public SimpleHtaccessStorageEntry(final BaseHtacccesStorageEntry base, final String protocol, final int port) {
        this(base.getHost(), base.getRealm(), base.getUsername(), base.getPassword());
        this.setProtocol(protocol);
        this.setPort(port);
    }

    /**
     * Fills the base fields through their setters after the implicit no-argument super
     * constructor, rather than through the four-argument super constructor.
     */
    public SimpleHtaccessStorageEntry(final String host, final String realm, final String user, final String password, final String protocol, final int port) {
        this.setHost(host);
        this.setRealm(realm);
        this.setUsername(user);
        this.setPassword(password);
        this.protocol = protocol;
        this.port = port;
    }

    public String getProtocol() {
        return  this.protocol;
    }
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public int getPort() {
        return this.port;
    }
    public void setPort(final int port) {
        this.port = port;
    }
}
