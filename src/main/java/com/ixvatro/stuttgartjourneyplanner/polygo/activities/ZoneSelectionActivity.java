/*
 * Lets the user pick a contiguous run of eight fare zones, plus an all-zones switch, and returns
 * the chosen zone numbers to the calling activity. Zone numbers arrive 1-based in the start intent
 * and become one 0/1 flag per zone. The flags are shown on the switches, edited by one shared
 * listener and saved across recreation. onCreate fills the switches before attaching the listener,
 * so the initial state never runs through the update logic. Confirming from the menu checks
 * contiguity and either returns the 1-based numbers with RESULT_OK or shows a warning.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.ArrayList;
import java.util.List;

public class ZoneSelectionActivity extends AppCompatActivity {
    /**
     * Key for three payloads: the 1-based zone numbers passed in, the 1-based numbers returned as
     * the result, and the raw 0/1 flag array kept in saved instance state.
     */
    public static String SELECTED_ZONES_EXTRA = "selected_zones_extra";

    /**
     * One flag per zone, 1 for selected and 0 otherwise; index i holds zone i+1, and every loop in
     * this class runs over this length.
     */
    private final int[] selectedZones = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    private SwitchCompat entireNetworkSwitch;

    private SwitchCompat zone1Switch;

    private SwitchCompat zone2Switch;

    private SwitchCompat zone3Switch;

    private SwitchCompat zone4Switch;

    private SwitchCompat zone5Switch;

    private SwitchCompat zone6Switch;

    private SwitchCompat zone7Switch;

    private SwitchCompat zone8Switch;

    /**
     * Kept as a field so updateEntireNetworkSwitch can detach and then reattach this same
     * listener.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Expects 1-based zone numbers from 1 to 8; generateSelectedZonesFromResult indexes the flag
     * array with each number minus one, so a 0 or a 9 would throw ArrayIndexOutOfBoundsException.
     */
    public static Intent getStartIntent(Context context, int[] selectedZones) {
        Intent intent = new Intent(context, ZoneSelectionActivity.class);
        intent.putExtra(SELECTED_ZONES_EXTRA, selectedZones);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_selection);

        setupView();

        // Flags are only ever set to 1 here, so this relies on the array starting as all zeros.
        if (getIntent().getExtras() != null) {
            generateSelectedZonesFromResult(getIntent().getIntArrayExtra(SELECTED_ZONES_EXTRA));
            setDataToViews();
        }

        // On recreation the saved flag array overwrites whatever the intent set, so edits made
        // before a rotation survive; it is copied into the final field rather than reassigned.
        if (savedInstanceState != null) {
            System.arraycopy(savedInstanceState.getIntArray(SELECTED_ZONES_EXTRA), 0, selectedZones, 0, selectedZones.length);
            setDataToViews();
        }

        // Attached only after both setDataToViews calls, so those programmatic setChecked calls
        // fire no listener and do not cascade into the all-zones logic.
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zone_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            verifyAndSendSelectedZones();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaves without calling setResult, so the caller gets the cancelled result code and no
        // zones.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the flags themselves, not the 1-based numbers, to match the arraycopy restore in
        // onCreate.
        outState.putIntArray(SELECTED_ZONES_EXTRA, selectedZones);
        super.onSaveInstanceState(outState);
    }

    private void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setTitle(R.string.scope_title);
        setSupportActionBar(toolbar);

        entireNetworkSwitch = findViewById(R.id.enitre_network_switch);
        zone1Switch = findViewById(R.id.zone_1_switch);
        zone2Switch = findViewById(R.id.zone_2_switch);
        zone3Switch = findViewById(R.id.zone_3_switch);
        zone4Switch = findViewById(R.id.zone_4_switch);
        zone5Switch = findViewById(R.id.zone_5_switch);
        zone6Switch = findViewById(R.id.zone_6_switch);
        zone7Switch = findViewById(R.id.zone_7_switch);
        zone8Switch = findViewById(R.id.zone_8_switch);
    }

    private void setDataToViews() {
        // Derived from the flags rather than stored, so the all-zones switch shows on exactly when
        // all eight flags are 1.
        entireNetworkSwitch.setChecked(areAllZonesSelected());
        zone1Switch.setChecked(
                selectedZones[0] == 1
        );

        zone2Switch.setChecked(
                selectedZones[1] == 1
        );

        zone3Switch.setChecked(
                selectedZones[2] == 1
        );

        zone4Switch.setChecked(
                selectedZones[3] == 1
        );

        zone5Switch.setChecked(
                selectedZones[4] == 1
        );

        zone6Switch.setChecked(
                selectedZones[5] == 1
        );

        zone7Switch.setChecked(
                selectedZones[6] == 1
        );

        zone8Switch.setChecked(
                selectedZones[7] == 1
        );
    }

    private void setupListeners() {
        // One listener serves all nine switches and tells them apart by view id.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int buttonId = buttonView.getId();

                // Sets all eight zone switches to the new state; each change comes back through
                // this listener as a zone switch and updates its own flag.
                if (buttonId == R.id.enitre_network_switch) {
                    zone1Switch.setChecked(isChecked);
                    zone2Switch.setChecked(isChecked);
                    zone3Switch.setChecked(isChecked);
                    zone4Switch.setChecked(isChecked);
                    zone5Switch.setChecked(isChecked);
                    zone6Switch.setChecked(isChecked);
                    zone7Switch.setChecked(isChecked);
                    zone8Switch.setChecked(isChecked);
                } else if (buttonId == R.id.zone_1_switch) {
                    updateSelectedZones(isChecked, 0);
                } else if (buttonId == R.id.zone_2_switch) {
                    updateSelectedZones(isChecked, 1);
                } else if (buttonId == R.id.zone_3_switch) {
                    updateSelectedZones(isChecked, 2);
                } else if (buttonId == R.id.zone_4_switch) {
                    updateSelectedZones(isChecked, 3);
                } else if (buttonId == R.id.zone_5_switch) {
                    updateSelectedZones(isChecked, 4);
                } else if (buttonId == R.id.zone_6_switch) {
                    updateSelectedZones(isChecked, 5);
                } else if (buttonId == R.id.zone_7_switch) {
                    updateSelectedZones(isChecked, 6);
                } else if (buttonId == R.id.zone_8_switch) {
                    updateSelectedZones(isChecked, 7);
                }
            }
        };

        entireNetworkSwitch.setOnCheckedChangeListener(checkedChangeListener);
        zone1Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone2Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone3Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone4Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone5Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone6Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone7Switch.setOnCheckedChangeListener(checkedChangeListener);
        zone8Switch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Records a zone switch change as 1 or 0 at position (0 for zone 1), then brings the all-zones
     * switch in line.
     */
    private void updateSelectedZones(boolean selectedZone, int position) {
        if (selectedZone) {
            selectedZones[position] = 1;
        } else {
            selectedZones[position] = 0;
        }
        updateEntireNetworkSwitch(selectedZone);
    }

    /**
     * After a selection, the all-zones switch is set on only if no flag is 0; for example, with
     * only index 3 at 0 it stays off until zone 4 is chosen.
     */
    private void updateEntireNetworkSwitch(boolean selectedZone) {
        if (selectedZone) {
            boolean isEntireNetworkTrue = true;

            for (int selectedZone1 : selectedZones) {
                if (selectedZone1 == 0) {
                    isEntireNetworkTrue = false;
                    break;
                }
            }

            entireNetworkSwitch.setChecked(isEntireNetworkTrue);
        } else {
            // Uncheck without triggering the listener, which would deselect all zones
            entireNetworkSwitch.setOnCheckedChangeListener(null);
            entireNetworkSwitch.setChecked(false);
            entireNetworkSwitch.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    private void verifyAndSendSelectedZones() {
        if (areSelectedZonesValid()) {
            sendSelectedZones();
        } else {
            showZoneSelectionWarning();
        }
    }

    private void sendSelectedZones() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SELECTED_ZONES_EXTRA, generateSelectedZonesResult());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void showZoneSelectionWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ZoneSelectionActivity.this);
        // Not cancelable, so only the dismiss button closes the dialog; the activity stays open
        // with the selection unchanged.
        builder.setCancelable(false);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.zone_selection_warning);
        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * utility methods
     */

    private boolean areAllZonesSelected() {
        // Returns false at the first unselected zone, so true means all eight flags are 1.
        for (int selectedZone : selectedZones) {
            if (selectedZone == 0) {
                return false;
            }
        }

        return true;
    }

    // A selection is valid when the selected zones are contiguous
    private Boolean areSelectedZonesValid() {
        // Counts the selected zones and records the first selected index, then checks that that
        // many flags from that index on are all 1. For example, {0,0,1,1,1,0,0,0} gives a count of
        // 3 from index 2 and passes, while {0,1,1,0,1,0,0,0} gives 3 from index 1, meets a 0 at
        // index 3 and fails.
        int selectedNumber = 0;
        int startNumberPosition = -1;

        for (int i = 0; i < selectedZones.length; i++) {
            if (selectedZones[i] == 1) {
                selectedNumber++;
                if (startNumberPosition == -1) {
                    startNumberPosition = i;
                }
            }
        }

        // When all eight are selected the selection passes at once, without walking the run.
        if (selectedNumber == selectedZones.length) {
            return true;
        } else if (selectedNumber > 1) {
            // Each step uses up one selected zone; the walk stays inside the array because k
            // selected zones starting at index s put the last selected index at s+k-1 or later.
            while (selectedNumber > 0) {
                if (selectedZones[startNumberPosition] != 1) {
                    return false;
                } else {
                    startNumberPosition++;
                    selectedNumber--;
                }
            }
            return true;
        } else {
            // Zero or one selected zone counts as valid, so confirming with nothing selected
            // returns an empty array.
            return true;
        }
    }

    /**
     * Turns the flags back into 1-based zone numbers in ascending order; for example, flags
     * {1,0,1,0,0,0,0,0} give [1, 3], the same form getStartIntent accepts.
     */
    private int[] generateSelectedZonesResult() {
        List<Integer> zones = new ArrayList<>();

        for (int i = 0; i < selectedZones.length; i++) {
            if (selectedZones[i] == 1) {
                zones.add(i + 1);
            }
        }

        int[] zonesResult = new int[zones.size()];
        int i = 0;
        for (int zone : zones) {
            zonesResult[i++] = zone;
        }

        return zonesResult;
    }

    private void generateSelectedZonesFromResult(int[] resultZones) {
        // Inverse of generateSelectedZonesResult: [2, 3] sets indices 1 and 2, and a repeated
        // number just sets the same flag again.
        for (int resultZone : resultZones) {
            selectedZones[resultZone - 1] = 1;
        }
    }
}
