package de.rendavia.mticket.fragment.web.interaction

import android.net.Uri

/**
 * The done URL of the web registration may be given as a path; it then lies on the host of the
 * registration page.
 */
object RegistrationDoneUrlParser {
    /**
     * E.g. "https://shop.example/register" and "/register/done" give
     * "https://shop.example/register/done"; a done URL with a scheme is returned unchanged.
     */
    fun getDoneURLWithPath(registrationUrl: String?, doneUrl: String?): String? {
        if (doneUrl == null || registrationUrl == null || Uri.parse(doneUrl).scheme != null) {
            return doneUrl
        }
        val registration = Uri.parse(registrationUrl)
        return Uri.Builder()
            .scheme(registration.scheme)
            .encodedAuthority(registration.encodedAuthority)
            .encodedPath(if (doneUrl.startsWith("/")) doneUrl else "/$doneUrl")
            .build()
            .toString()
    }
}
