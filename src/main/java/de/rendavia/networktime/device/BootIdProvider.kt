package de.rendavia.networktime.device

import java.io.File

/**
 * The kernel's random id of the current boot, or null where it cannot be read.
 */
public class BootIdProvider(private val bootIdFile: File = File("/proc/sys/kernel/random/boot_id")) {

    public val currentBootId: String? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        try {
            bootIdFile.readText().trim().ifEmpty { null }
        } catch (exception: Exception) {
            null
        }
    }
}
