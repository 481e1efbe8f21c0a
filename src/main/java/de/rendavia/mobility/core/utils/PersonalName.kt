package de.rendavia.mobility.core.utils

/**
 * First and last name of a person.
 */
data class PersonalName(val firstName: String?, val lastName: String?) {
    /**
     * Computed on each read. Body properties stay out of equals and copy.
     */
    val initials: String
        get() = getInitials(firstName, lastName)
    val combined: String
        get() = getCombinedPersonName(firstName, lastName)
}
