package de.rendavia.mticket.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import de.rendavia.mticket.crypto.HashAlgorithms;

/**
 * The device identifier the shop sends: a hash of the platform's Android id, so the id itself
 * never leaves the device.
 */
public final class DeviceId {

    private DeviceId() {
    }

    @SuppressLint("HardwareIds")
    public static String getHashedDeviceId(final Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return HashAlgorithms.getSha1(context.getPackageName() + "|" + androidId);
    }
}
