package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

/**
 * A record of the offline data files that reads and writes its own binary layout.
 */
public interface IJPDataSerializable {

	int deserialize(byte[] data, int index) throws MobileOfflineJPException;

	byte[] serialize();

	Object getKey();

	int getRequiredBytes();
}
