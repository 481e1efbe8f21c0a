/*
 * Bundles client and device details and formats them as one header value.
 */
package de.rendavia.mobileservice.component

data class UserAgentConfiguration(
    val clientName: String,
    val appVersion: String,
    val mobileServiceApiVersion: String,
    val key: String,
    val device: String,
    val operatingSystem: String,
    val operatingSystemVersion: String,
) {
    internal fun asHeaderValue(): String {
        // For example, the values App, 1.2, 3.0, k, Phone, Android, 14 give "App/1.2/3.0/k (Phone;
        // Android; 14)".
        return clientName + "/" +
                appVersion + "/" +
                mobileServiceApiVersion + "/" +
                key +
                " (" +
                device + "; " +
                operatingSystem + "; " +
                operatingSystemVersion +
                ")"
    }
}
