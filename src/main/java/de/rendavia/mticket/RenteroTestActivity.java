package de.rendavia.mticket;

import android.support.v7.app.ActionBarActivity;

public class RenteroTestActivity extends ActionBarActivity {

    /**
     * Public no-argument constructor, which Android needs to instantiate the activity.
     */
    public RenteroTestActivity() {
        
    }
}
