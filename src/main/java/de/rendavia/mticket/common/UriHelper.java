package de.rendavia.mticket.common;

import android.net.Uri;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public final class UriHelper {

    private static final String TAG = "UriHelper";

    private UriHelper() {
    }

    /**
     * The URI of the URL with its host in punycode (ASCII), so that URLs with international
     * domain names compare equal however they were written; null when the URL is no URI.
     */
    public static URI getPunyCodeUri(final String url) {
        if (url == null) {
            return null;
        }
        try {
            final URI uri = new URI(url);
            if (uri.getHost() == null) {
                final Uri parsed = Uri.parse(url);
                if (uri.getRawAuthority() == null || parsed.getHost() == null) {
                    return uri;
                }
                return new URI(uri.getScheme(), parsed.getUserInfo(), IDN.toASCII(parsed.getHost()),
                        parsed.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
            }
            return new URI(uri.getScheme(), uri.getUserInfo(), IDN.toASCII(uri.getHost()), uri.getPort(),
                    uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException | IllegalArgumentException e) {
            LogCat.w(TAG, "getPunyCodeUri: " + e.getMessage());
            return null;
        }
    }

    /**
     * Whether the URI's host is the backend's host (letter case aside).
     */
    public static boolean isBackendMatchingUriHost(final Uri uri, final String backendHost) {
        return uri != null && uri.getHost() != null && backendHost != null
                && uri.getHost().equalsIgnoreCase(backendHost);
    }

    /**
     * The voucher code of a voucher link: the link's last path segment, e.g. "ABC123" for
     * https://host/voucher/ABC123; null when the link has no path.
     */
    public static String getVoucherCodeID(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }
}
