package de.rendavia.mticket.helper;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.AuthorizationHeader;

/**
 * Reads the JSON web tokens of the session's authorizations.
 */
public final class JWTHelper {

    private static final String TAG = "JWTHelper";

    /** A token that is valid for longer than this (exp - iat, in seconds) is long lasting. */
    static final long LONG_LASTING_SECONDS = 24L * 60 * 60;

    private JWTHelper() {
    }

    /**
     * Whether one of the session's authorizations is a JWT whose validity (from "iat" to "exp")
     * exceeds a day, as the server issues to logins that are kept on the device. A purchase may
     * then be confirmed by fingerprint instead of the password.
     */
    public static boolean isJWTLongLasting(final Context context) {
        if (context == null) {
            return false;
        }
        for (final Authorization authorization : MainComponentLocator.getMainComponent(context).getSession().getAuthorization()) {
            final AuthorizationHeader header = authorization.getHeader();
            if (header != null && isLongLasting(header.getValue())) {
                return true;
            }
        }
        return false;
    }

    static boolean isLongLasting(final String token) {
        final JsonObject payload = getPayload(token);
        if (payload == null) {
            return false;
        }
        final JsonElement exp = payload.get("exp");
        final JsonElement iat = payload.get("iat");
        if (exp == null || iat == null || !exp.isJsonPrimitive() || !iat.isJsonPrimitive()) {
            return false;
        }
        return exp.getAsLong() - iat.getAsLong() > LONG_LASTING_SECONDS;
    }

    /**
     * The claims of a "header.payload.signature" token, or null when the text is no JWT.
     */
    static JsonObject getPayload(final String token) {
        if (token == null) {
            return null;
        }
        final String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            final byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            final JsonElement element = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            LogCat.w(TAG, "getPayload: no JWT: " + e.getMessage());
            return null;
        }
    }
}
