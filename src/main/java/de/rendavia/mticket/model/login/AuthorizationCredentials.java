package de.rendavia.mticket.model.login;

/**
 * The user name and password of a login.
 */
public class AuthorizationCredentials {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
