/*
 * Builds the NFC manager by loading its class by name, calling the no-argument constructor and
 * then init with the activity; any failure is printed and null is returned.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;

public class NfcManagerFactory {
    public static AbstractNfcManager getNfcManager(Activity activity)
    {
        try
        {
            Class clazz=Class.forName("com.ixvatro.efa.nfc.Android14NfcManager");
            AbstractNfcManager manager=(AbstractNfcManager)clazz.newInstance();
            manager.init(activity);
            return manager;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
