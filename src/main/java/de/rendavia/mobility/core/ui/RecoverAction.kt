package de.rendavia.mobility.core.ui

/**
 * How the user closed an error dialog: [RETRY] asks the screen to repeat what failed.
 */
enum class RecoverAction {
    NONE,
    RETRY,
}
