/*
 * Shows a map-settings dialog with a lines checkbox, an optional park-and-ride checkbox, and four
 * rows that each open a MapSettingsFragment of a different type. GlobalDataManager holds the
 * shared state: TEMP_* keys keep unconfirmed checkbox values across re-creations of the dialog,
 * OPEN_MAP_SETTINGS_DIALOG is set while the dialog is up, and SAVE_TMP_MAP_SETTINGS marks that a
 * sub-screen was opened from it. Only the confirm button writes the checkboxes through
 * MapSettingsManager. Both buttons clear the temporary values and the open flag, while the rows
 * dismiss and leave them in place.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.MapSettingsFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.MapSettingsManager;

public class MapSettingsDialog {
    private Context context;

    private CheckBox linesCheckbox;
    private CheckBox parkAndRideCheckbox;

    private StuttgartJourneyPlannerMainActivity mainActivity;

    private DialogInterface.OnDismissListener onDismissListener;

    private MapSettingsManager mapSettingsManager;


    public MapSettingsDialog(Context context, StuttgartJourneyPlannerMainActivity mainActivity, DialogInterface.OnDismissListener onDismissListener){

        this.context = context;
        this.mainActivity = mainActivity;
        this.onDismissListener = onDismissListener;

        // Loads and saves the stored lines and park-and-ride settings that the checkboxes start
        // from and confirm to.
        mapSettingsManager = new MapSettingsManager(mainActivity);
    }

    public void show() {
        // Cleared on each show, so the flag only reflects a sub-screen opened from this showing of
        // the dialog.
        GlobalDataManager.getInstance().removeGlobalValue("SAVE_TMP_MAP_SETTINGS");

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.fragment_map_settings_dialog, null);

        linesCheckbox = (CheckBox) promptsView.findViewById(R.id.lines_settings_checkbox);

        // A temporary value saved earlier, for example before leaving for a sub-screen, takes
        // precedence; the stored setting is passed as the fallback argument.
        linesCheckbox.setChecked((Boolean) GlobalDataManager.getInstance().getGlobalValue("TEMP_LINES_CHECKBOX_VALUE",  mapSettingsManager.loadLinesEnabled()));
        linesCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTempValues();
            }
        });

        parkAndRideCheckbox = (CheckBox) promptsView.findViewById(R.id.park_and_ride_checkbox);
        // The layout may lack this checkbox, so every later use of it is guarded by the same null
        // check.
        if(parkAndRideCheckbox != null) {
            parkAndRideCheckbox.setChecked((Boolean)GlobalDataManager.getInstance().getGlobalValue("TEMP_PARK_AND_RIDE_CHECKBOX_VALUE",  mapSettingsManager.loadParkAndRideEnabled()));
            parkAndRideCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves this value once here, and saveTempValues then writes it again along
                    // with the lines value.
                    GlobalDataManager.getInstance().saveGlobalValue("TEMP_PARK_AND_RIDE_CHECKBOX_VALUE", parkAndRideCheckbox.isChecked());
                    saveTempValues();
                }
            });
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // The only place the choices are persisted; cancelling or leaving
                                // through a row keeps the stored settings unchanged.
                                mapSettingsManager.saveLinesEnabled(linesCheckbox.isChecked());
                                if(parkAndRideCheckbox != null) {
                                    mapSettingsManager.saveParkAndRideEnabled(parkAndRideCheckbox.isChecked());
                                }

                                GlobalDataManager.getInstance().removeGlobalValue("OPEN_MAP_SETTINGS_DIALOG");

                                removeTempValues();

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                GlobalDataManager.getInstance().removeGlobalValue("OPEN_MAP_SETTINGS_DIALOG");

                                removeTempValues();

                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        final Dialog dlg = alertDialogBuilder.create();
        // Runs on every dismissal, including the ones triggered by the sub-screen rows below.
        dlg.setOnDismissListener(onDismissListener);

        LinearLayout stopSettingsLayout = (LinearLayout) promptsView.findViewById(R.id.stops_settings_layout);
        // Each row opens a fragment whose MAP_SETTINGS_TYPE string selects the settings shown,
        // sets SAVE_TMP_MAP_SETTINGS and dismisses without clearing the temporary values or the
        // open flag.
        stopSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSettingsFragment mapSettingsFragment = new MapSettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("MAP_SETTINGS_TYPE", "SETTINGS_TYPE_STOP");
                mapSettingsFragment.setArguments(bundle);
                mainActivity.addFragment(mapSettingsFragment);

                GlobalDataManager.getInstance().saveGlobalValue("SAVE_TMP_MAP_SETTINGS", true);

                dlg.dismiss();
            }
        });

        LinearLayout vehicleSettingsLayout = (LinearLayout) promptsView.findViewById(R.id.vehicle_positions_settings_layout);
        vehicleSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSettingsFragment mapSettingsFragment = new MapSettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("MAP_SETTINGS_TYPE", "SETTINGS_TYPE_VEHICLE");
                mapSettingsFragment.setArguments(bundle);
                mainActivity.addFragment(mapSettingsFragment);

                GlobalDataManager.getInstance().saveGlobalValue("SAVE_TMP_MAP_SETTINGS", true);

                dlg.dismiss();
            }
        });

        LinearLayout poiSettingsLayout = (LinearLayout) promptsView.findViewById(R.id.poi_settings_layout);
        poiSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSettingsFragment mapSettingsFragment = new MapSettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("MAP_SETTINGS_TYPE", "SETTINGS_TYPE_POI");

                mapSettingsFragment.setArguments(bundle);

                mainActivity.addFragment(mapSettingsFragment);

                GlobalDataManager.getInstance().saveGlobalValue("SAVE_TMP_MAP_SETTINGS", true);

                dlg.dismiss();
            }
        });

        LinearLayout vehicleSharingSettingsLayout = (LinearLayout) promptsView.findViewById(R.id.vehicle_sharing_settings_layout);
        vehicleSharingSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSettingsFragment mapSettingsFragment = new MapSettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("MAP_SETTINGS_TYPE", "SETTINGS_TYPE_VEHICLE_SHARING");

                mapSettingsFragment.setArguments(bundle);

                mainActivity.addFragment(mapSettingsFragment);

                GlobalDataManager.getInstance().saveGlobalValue("SAVE_TMP_MAP_SETTINGS", true);
                
                dlg.dismiss();
            }
        });

        // Set just before showing; the two buttons remove it, but a dismissal by any other route,
        // such as a row or the back key, leaves it set.
        GlobalDataManager.getInstance().saveGlobalValue("OPEN_MAP_SETTINGS_DIALOG", true);
        dlg.show();
    }

    /**
     * Public so the temporary checkbox values can also be dropped from outside the dialog's
     * buttons.
     */
    public void removeTempValues() {
        GlobalDataManager.getInstance().removeGlobalValue("TEMP_PARK_AND_RIDE_CHECKBOX_VALUE");
        GlobalDataManager.getInstance().removeGlobalValue("TEMP_LINES_CHECKBOX_VALUE");
    }

    /**
     * Records the current checkbox states so a later show can restore them before they are
     * confirmed.
     */
    private void saveTempValues() {
        GlobalDataManager.getInstance().saveGlobalValue("TEMP_LINES_CHECKBOX_VALUE", linesCheckbox.isChecked());

        if(parkAndRideCheckbox != null) {
            GlobalDataManager.getInstance().saveGlobalValue("TEMP_PARK_AND_RIDE_CHECKBOX_VALUE", parkAndRideCheckbox.isChecked());
        }
    }
}
