/*
 * Parses the bundled backend JSON with Gson into Backend objects, then keeps only the entries
 * whose isValid check passes for this context. Kept entries get consecutive positions starting at
 * 0, so a skipped entry leaves no gap. Any failure to open, read or parse the resource becomes an
 * IllegalStateException that carries the original cause.
 */
package de.rendavia.mticket.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.structure.Backend;
import de.rentero.mobile.android.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the backend list that the app ships (res/raw/mticketcore_backends.json, a JSON array of
 * {@link Backend} fields) and keeps the valid entries, in file order.
 */
public final class BackendLoader {

    private static final String TAG = "BackendLoader";

    private BackendLoader() {
    }

    public static List<Backend> loadBackends(final Context context) {
        final List<Backend> parsed;
        try (InputStream in = context.getResources().openRawResource(R.raw.mticketcore_backends);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass keeps the generic List<Backend> type for Gson; with
            // a raw List the elements would not become Backend objects.
            parsed = new Gson().fromJson(reader, new TypeToken<List<Backend>>() {
            }.getType());
        } catch (Exception e) {
            throw new IllegalStateException("Backend configuration can't be read", e);
        }
        final List<Backend> backends = new ArrayList<>();
        for (Backend backend : parsed) {
            if (backend.isValid(context)) {
                // Example: entries A, invalid B and C get positions 0 and 1, because size() counts
                // only kept entries.
                backend.setPosition(backends.size());
                backends.add(backend);
            } else {
                Log.w(TAG, "skipping invalid backend " + backend.getKey());
            }
        }
        return backends;
    }
}
