/*
 * Selects the RenteroLibrary backend first, then initializes the library, when the Android
 * application process is created.
 */
package com.ixvatro.VVSMobil;

import de.rendavia.mticket.RenteroLibrary;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RenteroLibrary.setBackend(this, "vvs-live");
        RenteroLibrary.init(this);
    }
}
