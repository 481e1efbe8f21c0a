package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;

/**
 * NFC support of the app: pushes the current trip response and takes one in. NfcManagerFactory
 * creates the implementation that the device supports.
 */
public abstract class AbstractNfcManager {

    /** Binds the manager to the activity; runs before the other methods. */
    public abstract void init(Activity activity);

    /** @return true if the intent carried an NFC message that was handled */
    public abstract boolean processIncoming(Intent intent);

    public abstract boolean isNfcSupported();
}
