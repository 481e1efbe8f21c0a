/*
 * Before the inherited picker screen starts, checks the AppConfig singleton; if getInstance throws
 * IllegalStateException, it installs this app's configuration first.
 */
package com.ixvatro.VVSMobil;

import android.os.Bundle;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.EOSPointPickerActivity;

public class VVSEOSPointPickerActivity extends EOSPointPickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            AppConfig.getInstance();
        } catch (IllegalStateException e) {
            AppConfig.init(new VVSMobilAppConfig());
        }

        super.onCreate(savedInstanceState);
    }

}
