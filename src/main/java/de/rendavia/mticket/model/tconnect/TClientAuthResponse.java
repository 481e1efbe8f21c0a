/*
 * Holds the access token of a client authentication response; the field keeps the underscore key,
 * while the getter uses camel case.
 */
package de.rendavia.mticket.model.tconnect;

public class TClientAuthResponse {

    private String access_token;

    public String getAccessToken() {
        return access_token;
    }

    @Override
    public String toString() {
        return "TClientAuthResponse{" +
                "access_token='" + access_token + '\'' +
                '}';
    }
}
