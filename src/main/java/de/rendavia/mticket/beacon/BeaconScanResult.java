/*
 * Parses a Bluetooth LE scan result whose Apple manufacturer data has a fixed layout into UUID,
 * major, minor and calibrated TX power, and estimates distance from RSSI once, at construction.
 * The constructor rejects a null result or data that fails the length or header checks with
 * IllegalArgumentException. Equality uses the device address plus UUID, major and minor, so
 * repeated sightings of the same beacon compare equal even when RSSI, distance or timestamp
 * differ.
 */
package de.rendavia.mticket.beacon;

import android.bluetooth.le.ScanResult;

import de.rendavia.mticket.common.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BeaconScanResult implements Cloneable {

    protected static final String TAG = "BeaconScanResult";

    private ScanResult mScanResult;
    /**
     * The -1 is replaced in the constructor, which either throws or calls calculateDistance, so
     * callers never see it.
     */
    private double mDistance = -1;

    private final byte[] mUuid;
    private final byte[] mMajor;
    private final byte[] mMinor;
    private final byte mTxCalibratedPower;
    private final String mDevice;
    private final long mTimestamp;

    private static final int MANFACT_ID_APPLE = 0x004c;
    /**
     * Offsets into the 23-byte manufacturer data: bytes 0 and 1 hold the type and length checked
     * below, UUID spans 2 to 17, major 18 to 19 and minor 20 to 21. The last byte, 22, is the
     * calibrated TX power.
     */
    private static final int UUID_START = 2;
    private static final int UUID_LEN = 16;
    private static final int MAJOR_START = UUID_START + UUID_LEN;
    private static final int MAJOR_LEN = 2;
    private static final int MINOR_START = MAJOR_START + MAJOR_LEN;
    private static final int MINOR_LEN = 2;
    private static final int MANUFACT_DATA_LEN_APPLE = 23; //data for beacon is 23 bytes long
    private static final byte DATA_TYPE_BEACON = 2;
    private static final byte DATA_LEN_BEACON = 21;

    public BeaconScanResult(final ScanResult scanResult) {
        if (scanResult == null) {
            throw new IllegalArgumentException("result is null");
        }
        mScanResult = scanResult;
        // Wall-clock time when this object is built, not the scan's own time; BeaconSet's cleaner
        // ages entries by it.
        mTimestamp = System.currentTimeMillis();
        mDevice = scanResult.getDevice().getAddress();

        byte[] mManufactData = scanResult.getScanRecord().getManufacturerSpecificData(MANFACT_ID_APPLE);
        if (mManufactData == null) {
            throw new IllegalArgumentException("manufactData is null");
        }

        if (mManufactData.length != MANUFACT_DATA_LEN_APPLE) {
            throw new IllegalArgumentException("manufactData doesn't match Apples length");
        }
        if (mManufactData[0] != DATA_TYPE_BEACON) {
            throw new IllegalArgumentException("data type of manufactData is wrong, not a beacon");
        }
        if (mManufactData[1] != DATA_LEN_BEACON) {
            throw new IllegalArgumentException("data length is manufactData wrong, not a beacon");
        }

        // System.arraycopy fills arrays owned by this object, separate from the manufacturer data
        // array.
        mUuid = new byte[UUID_LEN];
        System.arraycopy(mManufactData, UUID_START, mUuid, 0, UUID_LEN);
        mMajor = new byte[MAJOR_LEN];
        System.arraycopy(mManufactData, MAJOR_START, mMajor, 0, MAJOR_LEN);
        mMinor = new byte[MAJOR_LEN];
        System.arraycopy(mManufactData, MINOR_START, mMinor, 0, MINOR_LEN);
        mTxCalibratedPower = mManufactData[mManufactData.length - 1];

        calculateDistance();
    }

    /**
     * Example: TxPower -59 and RSSI -69 give (-59 + 69) / 10 = 1, and sqrt(10^1) is about 3.16 m.
     * Equal TxPower and RSSI give exactly 1 m.
     */
    private void calculateDistance() {
        int rssi = mScanResult.getRssi();

        // RSSI = TxPower - 10 * n * lg(d)
        // n = 2 (in free space)
        //
        // d = 10 ^ ((TxPower - RSSI) / (10 * n)) = sqrt(10 ^ ((TxPower - RSSI) / 10))
        mDistance = Math.sqrt(Math.pow(10d, ((mTxCalibratedPower - rssi) / 10d)));
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getDeviceAddress() {
        return mDevice;
    }

    /**
     * Returns the internal array, so changing its bytes also changes equals and hashCode for this
     * object.
     */
    public byte[] getUuidBytes() {
        return mUuid;
    }

    public byte[] getMajorBytes() {
        return mMajor;
    }

    /**
     * ByteBuffer reads big-endian by default, so bytes 0x01 0x02 give 258. Values above 0x7FFF
     * come out negative as a short, e.g. 0xFF 0xFF gives -1.
     */
    public short getMajor() {
        return ByteBuffer.wrap(mMajor).getShort();
    }

    public byte[] getMinorBytes() {
        return mMinor;
    }

    public short getMinor() {
        return ByteBuffer.wrap(mMinor).getShort();
    }

    public byte getTxCalibratedPower() {
        return mTxCalibratedPower;
    }

    public double getDistance() {
        return mDistance;
    }

    @Override
    public String toString() {
        return "device=" + getDeviceAddress()
                + " uuid=" + ByteUtils.bytesToHex(mUuid)
                + " major=" + getMajor()
                + " minor=" + getMinor()
                + " txCalibratedPower=" + mTxCalibratedPower
                + " distance= " + mDistance + "m";
    }


    /**
     * Uses the same fields as equals and leaves out distance, TX power and timestamp.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
        result = prime * result + Arrays.hashCode(mMajor);
        result = prime * result + Arrays.hashCode(mMinor);
        result = prime * result + Arrays.hashCode(mUuid);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BeaconScanResult other = (BeaconScanResult) obj;
        if (mDevice == null) {
            if (other.mDevice != null)
                return false;
        } else if (!mDevice.equals(other.mDevice))
            return false;
        if (!Arrays.equals(mMajor, other.mMajor))
            return false;
        if (!Arrays.equals(mMinor, other.mMinor))
            return false;
        return Arrays.equals(mUuid, other.mUuid);
    }

    /**
     * Object.clone makes a shallow copy: the byte arrays and the ScanResult are shared with the
     * original.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException cloneNotSupported) {
            cloneNotSupported.printStackTrace();
        }

        return o;
    }

}
