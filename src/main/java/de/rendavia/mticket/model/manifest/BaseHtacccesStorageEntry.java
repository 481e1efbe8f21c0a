/*
 * Holds basic auth credentials, a user name and password, for one host and realm, as the shared
 * base of storage entries. Subclasses pass all four values to the full constructor or start empty
 * and fill them through the setters.
 */
package de.rendavia.mticket.model.manifest;

/**
 * Basic auth credentials the manifest gives for a host and realm.
 */
public abstract class BaseHtacccesStorageEntry {
    private String host;
    private String realm;
    private String username;
    private String password;

    protected BaseHtacccesStorageEntry() {
    }

    /**
     * Values are stored as given; none is checked, so any field may be null.
     */
    protected BaseHtacccesStorageEntry(String host, String realm, String username, String password) {
        this.host = host;
        this.realm = realm;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
