/*
 * Lets the user choose one stop from a list of candidate stops that belong to a departure stop.
 * onCreate reads the stop and the candidates from the intent extras, then initLayout fills the
 * header and adds one row per candidate. Tapping a row stores that stop in GlobalDataManager under
 * "WidgetAssignedStop" and leaves through onBackPressed, so the calling screen has to read it from
 * there. The progress dialog methods keep at most one dialog open at a time.
 */
package com.ixvatro.stuttgartjourneyplanner.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.ArrayList;

public class WidgetAssignedStopsActivity extends Activity {

    private Odv departure;
    private ArrayList<Odv> possibleStops;

    private LinearLayout mainLayout;

    private LayoutInflater inflater;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.fragment_departure_stop_selection);
        Bundle b = new Bundle();
        b = getIntent().getExtras();
        // Both values must be Serializable extras; if "DepartureStop" is missing, departure is
        // null and initLayout fails on it.
        departure = (Odv) b.getSerializable("DepartureStop");
        possibleStops = (ArrayList<Odv>) b.getSerializable("PossibleStops");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainLayout = (LinearLayout) findViewById(R.id.departure_stop_selection_main_layout);
        initLayout();
    }

    private void initLayout() {
        TextView header = (TextView) findViewById(R.id.departure_stop_selection_header_text);
        header.setText(departure.getFullNameWithoutPlatform());
        ImageView headerIcon = (ImageView) findViewById(R.id.departure_stop_selection_header_icon);
        Bitmap icon = departure.getIcon();
        // The stop's own icon is used when present; otherwise the type gives the resource name,
        // for example type "stop" looks up "stop_big".
        headerIcon.setImageBitmap(icon != null ? icon : ImageHelper.getBitmap(this, departure.getType() + "_big"));
        TextView title = (TextView) findViewById(R.id.departure_stop_selection_title);
        // Stop types get the assigned-stops title; any other type, such as an address, gets the
        // nearby-stops title.
        if (departure.getType().equalsIgnoreCase("any_stop") || departure.getType().equalsIgnoreCase("stop")) {
            title.setText("Zugeordnete Haltestellen");
        } else {
            title.setText("Haltestellen in der N\u00e4he");
        }
        initStopSelections();
    }


    private void initStopSelections() {
        // A null list adds no rows, but the dialog is still hidden.
        if (possibleStops != null) {
            for (Odv stop : possibleStops) {
                View v = inflater.inflate(R.layout.departure_stop_selection_item, mainLayout, false);
                TextView tmp = (TextView) v.findViewById(R.id.departure_stop_selection_item_text);
                tmp.setText(stop.getFullNameWithoutPlatform());
                // The row's tag holds its stop, so the click handler reads the chosen stop back
                // from the view it receives.
                v.setTag(stop);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopIsClicked((Odv) v.getTag());
                    }
                });
                mainLayout.addView(v);
            }
        }
        hideProgressDialog();
    }

    protected void stopIsClicked(Odv stop) {
        // The result goes through the global store, not setResult, under a fixed key, so a later
        // pick overwrites an earlier one.
        GlobalDataManager.getInstance().saveGlobalValue("WidgetAssignedStop", stop);
        this.onBackPressed();
    }


    /**
     * Any exception from dismiss is ignored, and the field keeps the old dialog.
     */
    public void hideProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }

    }

    public synchronized void showProgressDialog() {
        // Needs ContextProvider to already hold a context, because the default text comes from its
        // resources.
        String text = ContextProvider.getInstance().getResources().getString(R.string.please_wait_with_dots);
        showProgressDialog(text, null);
    }

    public synchronized void showProgressDialog(String text) {
        showProgressDialog(text, null);
    }

    /**
     * Any earlier dialog is dismissed first. The dialog can be cancelled only when a listener is
     * given, and that listener then receives the cancel.
     */
    public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener listener) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(listener != null);
        if (listener != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(listener);
        }
        progressDialog.show();
    }

}
