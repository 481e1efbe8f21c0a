/*
 * Reads the device's global boot count from the system settings, keeping null when that setting is
 * absent.
 */
package de.rendavia.networktime.device

import android.content.Context
import android.provider.Settings

import kotlin.LazyThreadSafetyMode

public class BootCountProvider(context: Context) {

    /**
     * PUBLICATION lets racing threads each compute the value, but all of them see the first stored
     * result.
     */
    private val bootCount: Int? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        } catch (exception: Settings.SettingNotFoundException) {
            null
        }
    }

    public val currentBootCount: Int? get() = bootCount
}
