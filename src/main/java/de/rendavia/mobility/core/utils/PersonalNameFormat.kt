package de.rendavia.mobility.core.utils

/**
 * First letters of the given names, upper case, e.g. "Erika Mustermann" gives "EM".
 */
fun getInitials(firstName: String?, lastName: String?): String =
    listOfNotNull(firstName, lastName)
        .mapNotNull { name -> name.trim().firstOrNull()?.uppercaseChar() }
        .joinToString("")

/**
 * The given names separated by a space, leaving out missing or blank ones.
 */
fun getCombinedPersonName(firstName: String?, lastName: String?): String =
    listOfNotNull(firstName, lastName)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" ")
