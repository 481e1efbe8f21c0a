/*
 * Lists the authentication modes and maps a name string to one, falling back to NONE for any
 * unmatched name.
 */
package de.rendavia.mticket.session

enum class MobileShopAuthType {

    TCONNECT,
    NONE,
    AUTHORIZATION,
    ANONYMOUS;

    companion object {
        /**
         * valueOf matches exact, case-sensitive constant names, so "tconnect" yields NONE rather
         * than TCONNECT.
         */
        fun fromName(name: String): MobileShopAuthType = try {
            valueOf(name)
        } catch (e: IllegalArgumentException) {
            NONE
        }
    }
}
