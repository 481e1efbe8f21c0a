package de.rendavia.mobileservice.component

/**
 * Supplies the language for Accept-Language and the static content path.
 */
fun interface LanguageProvider {
    fun get(): String
}
