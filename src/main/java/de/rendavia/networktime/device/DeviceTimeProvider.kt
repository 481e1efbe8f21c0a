package de.rendavia.networktime.device

import android.os.SystemClock

/**
 * The device's two clocks: the settable system time and the elapsed realtime since boot.
 */
public open class DeviceTimeProvider {
    public open val systemTime: Long get() = System.currentTimeMillis()
    public open val elapsedRealtime: Long get() = SystemClock.elapsedRealtime()
}
