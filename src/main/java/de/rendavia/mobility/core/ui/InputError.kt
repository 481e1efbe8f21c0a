package de.rendavia.mobility.core.ui

/**
 * A error which occurred during frontend input validation
 */
sealed class InputError {
    abstract val key: String

    data class Required(override val key: String) : InputError()
    data class InvalidFormat(override val key: String) : InputError()
    /**
     * Only this case carries its own text. Required and InvalidFormat hold just the key.
     */
    data class Text(override val key: String, val text: DisplayableText): InputError()
}
