package de.rendavia.mticket.network;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.rendavia.mticket.common.LogCat;

/**
 * The cookie store of the shop's HTTP connections (e.g. the cookie of the server's maintenance
 * access). It keeps the cookies in memory and, on {@link #store()}, writes those that have not
 * expired to the app's preferences, from which {@link #init(Context)} reads them again after a
 * restart.
 */
public final class MaintenanceCookieStore implements CookieStore {

    private static final String TAG = "MaintenanceCookieStore";
    private static final String PREFS_NAME = "rentero_cookies";
    private static final String KEY_COOKIES = "cookies";

    private static MaintenanceCookieStore sInstance;

    private final CookieStore mStore = new CookieManager().getCookieStore();
    private final Map<HttpCookie, Long> mReceived = new ConcurrentHashMap<>();
    private SharedPreferences mPreferences;

    private MaintenanceCookieStore() {
    }

    public static synchronized MaintenanceCookieStore getInstance() {
        if (sInstance == null) {
            sInstance = new MaintenanceCookieStore();
        }
        return sInstance;
    }

    /**
     * Loads the stored cookies; only the first call reads them.
     */
    public synchronized void init(final Context context) {
        if (mPreferences != null) {
            return;
        }
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            final JSONArray cookies = new JSONArray(mPreferences.getString(KEY_COOKIES, "[]"));
            final long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < cookies.length(); i++) {
                final JSONObject json = cookies.getJSONObject(i);
                final long maxAge = json.getLong("expires") - now;
                if (maxAge <= 0) {
                    continue;
                }
                final HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("httpOnly"));
                cookie.setMaxAge(maxAge);
                mStore.add(json.isNull("uri") ? null : URI.create(json.getString("uri")), cookie);
                mReceived.put(cookie, now);
            }
        } catch (JSONException | IllegalArgumentException e) {
            LogCat.w(TAG, "init: stored cookies unreadable: " + e.getMessage());
        }
    }

    /**
     * Writes the cookies that outlive the session (those with a max age) to the preferences.
     */
    public synchronized void store() {
        if (mPreferences == null) {
            return;
        }
        final JSONArray cookies = new JSONArray();
        final long now = System.currentTimeMillis() / 1000;
        try {
            for (final URI uri : mStore.getURIs()) {
                for (final HttpCookie cookie : mStore.get(uri)) {
                    if (cookie.getMaxAge() > 0) {
                        final Long received = mReceived.get(cookie);
                        cookies.put(toJson(uri, cookie, received != null ? received : now));
                    }
                }
            }
        } catch (JSONException e) {
            LogCat.w(TAG, "store: " + e.getMessage());
            return;
        }
        mPreferences.edit().putString(KEY_COOKIES, cookies.toString()).apply();
    }

    private static JSONObject toJson(final URI uri, final HttpCookie cookie, final long now) throws JSONException {
        return new JSONObject()
                .put("uri", uri.toString())
                .put("name", cookie.getName())
                .put("value", cookie.getValue())
                .put("domain", cookie.getDomain())
                .put("path", cookie.getPath())
                .put("secure", cookie.getSecure())
                .put("httpOnly", cookie.isHttpOnly())
                .put("expires", now + cookie.getMaxAge());
    }

    @Override
    public void add(final URI uri, final HttpCookie cookie) {
        mStore.add(uri, cookie);
        mReceived.put(cookie, System.currentTimeMillis() / 1000);
    }

    @Override
    public List<HttpCookie> get(final URI uri) {
        return mStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public boolean remove(final URI uri, final HttpCookie cookie) {
        return mStore.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        return mStore.removeAll();
    }
}
