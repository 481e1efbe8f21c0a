package de.rendavia.mticket.fragment.login

/**
 * Told when the user confirmed with a fingerprint or face instead of the password.
 */
interface BiometricConfirmationCallback {
    fun onBiometricAuthenticationSuccessful()
}
