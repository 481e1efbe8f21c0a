package de.rendavia.mobileservice.component

/**
 * Represents the version of the Mobile Service API
 *
 * @property major represents major part of the version
 * @property minor represents minor part of the version
 */
internal data class MobileServiceApiVersion(
    val major: Int,
    val minor: Int,
) : Comparable<MobileServiceApiVersion> {

    companion object {

        /**
         * Transforms a string representation of the version (<major>.<minor>) to a MobileServiceApiVersion
         * e.g. "6.0"
         *
         * @param raw represents the version in the <major>.<minor> format
         *
         * @return MobileServiceApiVersion representing the version in String representation
         * @throws IllegalArgumentException version of the wrong format was provided
         */
        fun fromString(raw: String): MobileServiceApiVersion {
            val elements = raw.split(".")
            // Exactly one dot is required, so "6" or "6.0.1" fail here with
            // IllegalArgumentException.
            require(elements.size == 2)

            // A non-numeric part such as "6.x" makes toInt throw NumberFormatException, which is
            // an IllegalArgumentException.
            val major = elements[0].toInt()
            val minor = elements[1].toInt()
            return MobileServiceApiVersion(major, minor)
        }
    }

    /**
     * Major decides first and minor only breaks ties, so 6.10 is newer than 6.9, unlike a plain
     * string comparison.
     */
    override fun compareTo(other: MobileServiceApiVersion): Int {
        if (major > other.major) return 1
        if (major < other.major) return -1

        if (minor > other.minor) return 1
        if (minor < other.minor) return -1

        return 0
    }
}
