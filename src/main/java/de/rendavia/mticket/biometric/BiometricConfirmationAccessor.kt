package de.rendavia.mticket.biometric

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.fragment.app.Fragment
import de.rendavia.mticket.fragment.login.BiometricConfirmationCallback
import de.rentero.mobile.android.R

/**
 * Confirms the user with the device's fingerprint (or other biometric) instead of the password,
 * through the platform's biometric prompt. The callback is told only of a success and only while
 * the fragment is still added; cancelling or failing leaves the password login as it is.
 */
class BiometricConfirmationAccessor(
    private val activity: Activity?,
    private val fragment: Fragment,
    private val callback: BiometricConfirmationCallback,
) {

    /**
     * True when the device has an enrolled biometric the platform prompt can use (Android 10+).
     */
    fun canAuthenticate(): Boolean {
        val activity = activity ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false
        }
        val manager = activity.getSystemService(BiometricManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        return manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun showBiometricPrompt() {
        val activity = activity ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        val executor = activity.mainExecutor
        BiometricPrompt.Builder(activity)
            .setTitle(activity.getString(R.string.eos_ms_rentero_title_fingerprint_enable))
            .setNegativeButton(activity.getString(R.string.eos_ms_dialog_cancel), executor) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    if (fragment.isAdded) {
                        callback.onBiometricAuthenticationSuccessful()
                    }
                }
            })
    }
}
