/*
 * An activity that adds nothing beyond its base class's behavior.
 */
package de.rendavia.mticket;

import androidx.appcompat.app.AppCompatActivity;

public class RenteroTestActivity extends AppCompatActivity {

    public RenteroTestActivity() {
        
    }
}
