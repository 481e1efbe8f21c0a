/*
 * Callback for an access-token request, giving either the token or the error.
 */
package de.rendavia.mticket;

public interface RenteroLibraryAccessTokenCallback {
    void onAccessToken(String accessToken);

    void onError(Throwable throwable);
}
