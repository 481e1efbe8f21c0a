/*
 * Decides whether an onboarding page should be shown, once per app version. The singleton reads
 * two values from ProfileManager preferences when it is built: the stored app version and the
 * version for which onboarding was last shown. It then compares them segment by segment and also
 * requires a non-empty onboarding location in the app config. A caller checks
 * shouldOnboardMessageBeShown, loads getOnboardingUrl, then calls setCurrentMessageAsSeen so the
 * same version is not shown again.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

public class OnboardingManager {

    private static OnboardingManager _instance;
    /**
     * Created lazily on the first call; both preference values are read only then, in the
     * constructor.
     */
    public static OnboardingManager getInstance()
    {
        if (_instance == null)
           _instance = new OnboardingManager();
        return _instance;
    }

    private String _lastShownVersion;
    private String _appVersion;

    private OnboardingManager()
    {
        _lastShownVersion = ProfileManager.getInstance().getAppPreference(LAST_SHOWN_VERSION, "");
        _appVersion = ProfileManager.getInstance().getAppPreference(StuttgartJourneyPlannerMainActivity.APP_VERSION, "");
    }

    public static String LAST_SHOWN_VERSION = "OnboardingLastShownVersion";

    public String getOnboardingUrl()
    {
     return StuttgartJourneyPlannerAppConfig.getInstance().OnboardingLocation;
    }

    public boolean shouldOnboardMessageBeShown() {

        // An equal app version counts as not greater, so a version already marked seen stops here.
        boolean isGreaterVersion = isGreaterVersionThan(_appVersion, _lastShownVersion);
        if(!isGreaterVersion)
            return false;

        // Even for a newer version, nothing is shown when the configured location is null or
        // empty.
        return StuttgartJourneyPlannerAppConfig.getInstance().OnboardingLocation != null && !StuttgartJourneyPlannerAppConfig.getInstance().OnboardingLocation.isEmpty();
    }

    private boolean isGreaterVersionThan(String appVersion, String lastShownVersion)   {
            // no comparison needed
            if( !appVersion.isEmpty() && lastShownVersion.isEmpty() ) {
                return true;
            } else if( appVersion.isEmpty() && !lastShownVersion.isEmpty() ) {
                return false;
            }

            try
            {
                // Segments compare numerically, so "1.10" beats "1.9". Only as many segments as
                // the shorter string has are compared, so "1.2.1" against "1.2" ends equal and
                // returns false.
                String[] versionName1Split = appVersion.split("\\.");
                String[] versionName2Split = lastShownVersion.split("\\.");

                int maxlen = versionName1Split.length < versionName2Split.length ? versionName1Split.length : versionName2Split.length;

                for(int i = 0; i < maxlen; i++)
                {
                    int v1 = Integer.parseInt(versionName1Split[i]);
                    int v2 = Integer.parseInt(versionName2Split[i]);
                    if(v1 > v2)
                        return true;
                    if(v1 < v2)
                        return false;
                }

                return false;
            }
            catch(Exception e)
            {
                // A non-numeric segment makes parseInt throw, which is treated as not greater.
                android.util.Log.e("OnboardingManager", e.getMessage());
                return false;
            }
    }

    public void setCurrentMessageAsSeen() {

        // Updating the field as well as the preference makes shouldOnboardMessageBeShown return
        // false straight away, without rebuilding the singleton.
        ProfileManager.getInstance().setAppPreference(LAST_SHOWN_VERSION, _appVersion);
        _lastShownVersion = _appVersion;
    }
}
