package de.rendavia.networktime.persistence

import de.rendavia.networktime.device.BootCountProvider
import de.rendavia.networktime.device.BootIdProvider
import de.rendavia.networktime.device.DeviceTimeProvider
import de.rendavia.networktime.model.TrustLevel
import kotlin.math.abs

/**
 * Checks the validity of the persisted [TimeReferenceEntity] and returns a valid [TrustLevel] accordingly.
 */
public class TimeReferenceChecker(
        private val deviceTimeProvider: DeviceTimeProvider,
        private val bootCountProvider: BootCountProvider,
        private val bootIdProvider: BootIdProvider
) {
    /**
     * @property trustLevel the trustLevel this reference provides
     * @property correctedSystemTimestamp the updated system timestamp, if it was recalculated
     */
    public data class CheckResult(
            val trustLevel: TrustLevel,
            val correctedSystemTimestamp: Long?
    )

    /**
     * Only a reference whose boot count confirms the same boot can get a corrected system
     * timestamp; otherwise it stays null.
     */
    public fun checkReference(persistedReference: TimeReferenceEntity): CheckResult {
        val validity = validateElapsedRealtime(persistedReference)
        var trustLevel = when (validity) {
            Validity.VALID -> TrustLevel.SAME_BOOT
            Validity.PRESUMED_VALID -> TrustLevel.SAME_BOOT_SOFT
            Validity.INVALID -> TrustLevel.SYSTEM_TIME_OFFSET
        }

        /**
         * A VALID reference never reaches the system-time check below, so it cannot drop to
         * SYSTEM_TIME here.
         */
        val newSystemTimestamp = when {
            validity == Validity.VALID -> {
                validateAndCorrectSystemTimestamp(persistedReference)
            }
            // If the system time is now clearly before the stored system timestamp, the stored offset can no
            // longer be used and only the system time remains.
            validateSystemTimeStamp(persistedReference) == Validity.INVALID -> {
                trustLevel = TrustLevel.SYSTEM_TIME
                null
            }
            else -> null
        }

        return CheckResult(trustLevel, newSystemTimestamp)
    }

    /**
     * Check that the [DeviceTimeProvider.elapsedRealtime] did not restart after the [timeReference]
     * was generated. This happens when the user has restarted the device.
     */
    private fun validateElapsedRealtime(timeReference: TimeReferenceEntity): Validity = when {
        // If the elapsed time is smaller than the timestamp that is persisted, this means that the device has been
        // reset.
        deviceTimeProvider.elapsedRealtime < timeReference.elapsedRealtime -> Validity.INVALID

        // If the previous boot has a boot count, but it is no longer available, the device was reset
        bootCountProvider.currentBootCount == null && timeReference.hasBootCount -> Validity.INVALID

        // If the previous boot has no boot count, but it is now available, the device was reset.
        bootCountProvider.currentBootCount != null && !timeReference.hasBootCount -> Validity.INVALID

        // If both boot counts are available, the device was reset only if they differ.
        bootCountProvider.currentBootCount != null && timeReference.hasBootCount -> {
            if (bootCountProvider.currentBootCount != timeReference.bootCount) {
                Validity.INVALID
            } else {
                // The device was not reset, so the reference can still be used.
                Validity.VALID
            }
        }

        // Only if, both boot ids are available and different the device was reset.
        bootIdProvider.currentBootId != null &&
                timeReference.bootId != null &&
                bootIdProvider.currentBootId != timeReference.bootId -> {
            // Reached only when neither side has a boot count. Matching or missing boot ids fall
            // through to PRESUMED_VALID, never VALID.
            Validity.INVALID
        }

        // If there is no safe way to check the reset of the device, we can only go by the information we have
        else -> Validity.PRESUMED_VALID
    }

    /**
     * Check that the [DeviceTimeProvider.systemTime] did not change, and correct it,
     * based on the [TimeReferenceEntity.elapsedRealtime] and [DeviceTimeProvider.elapsedRealtime].
     */
    private fun validateAndCorrectSystemTimestamp(timeReference: TimeReferenceEntity): Long? {
        // Example: reference network 1_000_000, elapsed 5_000, system 1_020_000; now elapsed
        // 65_000, system 1_200_000. Correct time is 1_060_000, deviation 140_000, expected 20_000.
        val correctCurrentTime = timeReference.networkTimestamp +
                (deviceTimeProvider.elapsedRealtime - timeReference.elapsedRealtime)
        val deviationFromCorrectTimestamp = deviceTimeProvider.systemTime - correctCurrentTime

        val expectedDeviation = timeReference.systemTimestamp - timeReference.networkTimestamp

        // The difference must exceed the limit strictly. In the example 120_000 > 60_000 returns
        // 1_140_000, which is the system clock now minus the elapsed time since the reference.
        return if (abs(deviationFromCorrectTimestamp - expectedDeviation) > ALLOWED_SYSTEM_TIME_DEVIATION) {
            // The system timestamp does not match the recalculated timestamp, correct it.
            timeReference.networkTimestamp + deviationFromCorrectTimestamp
        } else null
    }

    private fun validateSystemTimeStamp(timeReference: TimeReferenceEntity): Validity {
        // The system clock may sit up to one minute behind the stored timestamp. A forward jump
        // never makes this INVALID.
        val isTimestampWithinBounds =
                (deviceTimeProvider.systemTime >= timeReference.systemTimestamp - ALLOWED_SYSTEM_TIME_DEVIATION)
        return if (!isTimestampWithinBounds) {
            Validity.INVALID
        } else Validity.PRESUMED_VALID
    }

    /**
     * @property VALID the time reference is valid and should be used
     * @property PRESUMED_VALID the time reference could be valid, but not sure
     * @property INVALID the time reference is no longer valid
     */
    private enum class Validity {
        VALID,

        PRESUMED_VALID,

        INVALID
    }

    public companion object {

        /** The amount of time that the [DeviceTimeProvider.systemTime] is allowed to deviate, before corrections
         * are made to the [TimeReferenceEntity.systemTimestamp]. */
        private const val ALLOWED_SYSTEM_TIME_DEVIATION = 60_000L
    }
}
