/*
 * Builds a login request body whose only field is a credentials object, either filled here from a
 * username and password or passed in.
 */
package de.rendavia.mticket.model.login;

public class LoginRequestBody {
    private AuthorizationCredentials credentials;

    public LoginRequestBody(String username, String passw) {
        credentials = new AuthorizationCredentials();
        credentials.setUsername(username);
        credentials.setPassword(passw);
    }

    public LoginRequestBody(AuthorizationCredentials authorizationCredentials) {
        credentials = authorizationCredentials;
    }
}
