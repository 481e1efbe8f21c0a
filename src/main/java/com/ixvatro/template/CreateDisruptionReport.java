/*
 * Lets a user report a disruption for a nearby stop and line, and sends the report as JSON to a
 * community service. On each resume it waits for a current location from GlobalDataManager and
 * requests departures around it through DepartureHelper. Each departure is collected into the
 * stops list and the per-stop stopToLines map, which feed the location and line pickers. When
 * departures finish, it preselects either a line and stop stored under the global keys
 * "SelectedLine" and "SelectedOdv" or the first stop and its first line, and shows a retry dialog
 * when nothing was found. The submit button validates the selection, builds Stop, Line and
 * optional Note references, posts them to the createReport endpoint and closes the activity on
 * success or failure.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for three callback interfaces: HTTP results, live content updates, and
 * departure results from the DepartureHelper it creates in onCreate.
 */
public class CreateDisruptionReport extends Activity implements IHttpListener, LiveUpdateListener, DepartureHelper.DepartureListener {
    private Button lineButton;
    private Button locationButton;
    private Button disruptionTypeButton;
    private Button submitButton;
    private Button cancelButton;
    private ActionBarController actionBar;
    private EditText noteTextField;

    private ProgressDialog progressDialog;
    /**
     * Set to false at the start of each location search and to true only when location updates
     * stop with a current stop that has valid coordinates; while false, cancelling the progress
     * dialog closes the activity.
     */
    private boolean readyForSubmitting;

    /**
     * Maps the localized label of each disruption type back to the key sent to the server, so the
     * submit handler can turn the type button's visible text into a key.
     */
    private final HashMap<String, String> disruptionTypeToText = new HashMap<String, String>();

    private DepartureHelper departureHelper;
    private Line selectedLine = null;
    private Odv selectedLocation = null;
    /**
     * Stops seen in the current departure result, at most one per name without platform, in
     * arrival order; the first entry becomes the default selection.
     */
    private final ArrayList<Odv> stops = new ArrayList<Odv>();
    /**
     * Lines per stop, keyed by the stop name without platform, so all platforms of one stop share
     * one list; each list holds at most one Line per name and destination pair.
     */
    private final HashMap<String, ArrayList<Line>> stopToLines = new HashMap<String, ArrayList<Line>>();
    /**
     * True from the moment a report is posted until its response or abort arrives; the submit
     * handler ignores taps while it is set.
     */
    protected boolean isRequestRunning;

    /**
     * Starts one search round: shows a cancelable spinner, then waits for GlobalDataManager to
     * report a current stop and asks for departures around it; the departure callbacks further
     * down end the round.
     */
    protected void getPossibleEntriesInSurroundings() {
        readyForSubmitting = false;
        progressDialog = ProgressDialog.show(this,
                "",
                ContextProvider.getInstance().getContext().getResources().getString(R.string.please_wait_with_dots),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling before a usable location exists leaves nothing to report on,
                        // so the screen closes; once readyForSubmitting is true the user stays on
                        // the form.
                        if (!readyForSubmitting) {
                            CreateDisruptionReport.this.finish();
                        }
                    }
                });
        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
            @Override
            public void onNewCurrentOdv( Odv currentOdv ) {
                // Both collections are cleared before the new request so that results from an
                // earlier round, for example before a retry, do not mix with the new ones.
                stopToLines.clear();
                stops.clear();
                 	// we check for time now minus three minutes
                departureHelper.requestDepartures(currentOdv, DateTimeHelper.now() - 3 * 60 * 1000, false, 60);
                // The listener unregisters itself after the first stop it receives, so each search
                // round triggers only one departure request.
                GlobalDataManager.getInstance().removeLocationListener(this);
            }

            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCodes) {
                // Any exception from dismissing is swallowed so the coordinate check below still
                // runs.
                try{ progressDialog.dismiss(); } catch (Exception ex) {}
                Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
                // With valid coordinates the form may be submitted; otherwise the GPS dialog
                // offers retry, location settings or cancel.
                if ( currentOdv.hasValidCoordinates() ) {
                    readyForSubmitting = true;
                } else {
                    handleMissingGPS();
                }
            }
        }, 30000);
    }

    /**
     * Shows a non-cancelable error dialog on the UI thread, so it can be called from HTTP or
     * departure callbacks; OK starts a new search round and Cancel closes the activity.
     */
    protected void handleMissingData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show error
                AlertDialog.Builder alertDialogBuilder = null;
                try {
                    alertDialogBuilder = new AlertDialog.Builder(CreateDisruptionReport.this);
                    alertDialogBuilder.setMessage(I18n.get("Error_CommunityDisruptions.DataNotAvailable"));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry
                            getPossibleEntriesInSurroundings();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel
                            CreateDisruptionReport.this.finish();
                        }
                    });
                    alertDialogBuilder.show();
                }
                catch ( Exception ex ) {
                    // If building or showing the dialog throws, the activity is closed rather than
                    // left without a way forward.
                    CreateDisruptionReport.this.finish();
                }
            }
        });
    }

    /**
     * Follows the same pattern as handleMissingData for a missing location, with an extra button
     * that leads to the system location settings.
     */
    private void handleMissingGPS() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show error
                AlertDialog.Builder alertDialogBuilder = null;
                try {
                    alertDialogBuilder = new AlertDialog.Builder(CreateDisruptionReport.this);
                    alertDialogBuilder.setMessage(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(ContextProvider.getInstance().getContext().getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry
                            getPossibleEntriesInSurroundings();
                        }
                    });
                    alertDialogBuilder.setNeutralButton(ContextProvider.getInstance().getContext().getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Settings
                            // Open Location Settings page
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Only opens the settings screen and leaves this activity running;
                            // when the user comes back, onResume starts a new search round.
                            CreateDisruptionReport.this.startActivity(intent);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel
                            CreateDisruptionReport.this.finish();
                        }
                    });
                    alertDialogBuilder.show();
                }
                catch ( Exception ex ) {
                    CreateDisruptionReport.this.finish();
                }
            }
        });
    }

    /**
     * Returns true when the current selection cannot form a report. The checks read the
     * selectedLocation and selectedLine fields and require a stop with a non-empty name and ID and
     * valid coordinates, plus a line with a non-empty name and destination and a MOT type from 0
     * to 96 inclusive. For example, a line with MOT type 97 or an empty destination fails, and so
     * does a stop whose hasValidCoordinates returns false.
     */
    protected boolean isDataMissingOrInValid( Odv selectedLocation, Line selectedLine ) {
        if ( this.selectedLocation == null || this.selectedLine == null ) {
            return true;
        }
        if ( this.selectedLocation.getNameWithoutPlatform() == null || this.selectedLocation.getNameWithoutPlatform().length() == 0 ) {
            return true;
        }
        if ( this.selectedLocation.getID() == null || this.selectedLocation.getID().length() == 0 ) {
            return true;
        }
        if ( this.selectedLocation.hasValidCoordinates() == false ) {
            return true;
        }
        if ( this.selectedLine.getName() == null || this.selectedLine.getName().length() == 0 ) {
            return true;
        }
        if ( this.selectedLine.getMotType() < 0 || this.selectedLine.getMotType() > 96 ) {
            return true;
        }
        if ( this.selectedLine.getDestination() == null || this.selectedLine.getDestination().length() == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * An aborted departure request closes the spinner and offers the retry dialog.
     */
    @Override
    public void onAborted(HttpRequest httpRequest) {
        try{ progressDialog.dismiss(); } catch (Exception ex) {}
        handleMissingData();
    }

    /**
     * Live updates carrying a Departure are merged as in onNewDeparture. The departure point joins
     * stops if no stop of that name is known yet, and a Line with the departure's name, MOT and
     * destination is added to that stop's list unless one with the same name and destination
     * exists. Unlike onNewDeparture, only these three fields are copied.
     */
    @Override
    public void onContentUpdate(Object sender, Object content) {
        if (content instanceof Departure) {
            Departure dep = (Departure) content;
            boolean found = false;
            for (Odv odv : stops) {
                if (odv.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                stops.add(dep.getDeparturePoint());
            }

            // The list is created and stored before the duplicate check, so a stop whose
            // departures are all skipped still ends up with an empty list.
            ArrayList<Line> lines = stopToLines.get( dep.getDeparturePoint().getNameWithoutPlatform() );
            if ( lines == null ) {
                lines = new ArrayList<Line>();
                stopToLines.put( dep.getDeparturePoint().getNameWithoutPlatform(), lines );
            }
            found = false;
            for ( Line line : lines ) {
                if ( line.getName().equals( dep.getLineName() ) && line.getDestination().equals( dep.getTowardsText() ) ) {
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                // ignore departures that do not have a lineName or a towards text
                if ( dep.getLineName() == null || dep.getTowardsText() == null ) {
                    return;
                }
                Line newLine = new Line();
                newLine.setName(dep.getLineName());
                newLine.setMotType(dep.getMot());
                newLine.setDestination(dep.getTowardsText());
                lines.add( newLine );
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_disruption_report);

        // Keys are the translated labels, so the lookup at submit time works only for labels
        // produced by these four I18n entries; any other text on the type button maps to null.
        disruptionTypeToText.put( I18n.get("CommunityDisruptions.EARLY"), "EARLY" );
        disruptionTypeToText.put( I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"), "SLIGHTLY_DELAYED" );
        disruptionTypeToText.put( I18n.get("CommunityDisruptions.HEAVILY_DELAYED"), "HEAVILY_DELAYED" );
        disruptionTypeToText.put(I18n.get("CommunityDisruptions.CANCELED"), "CANCELED");

        departureHelper = new DepartureHelper(this, this);
        // When a separate departures URL is configured for the community, the helper is given a
        // fresh EfaConfig whose departure base URL is set to it.
        if ( AppConfig.getInstance().MobileCommunity_Departures_BaseUrl != null ) {
            AppConfig.EfaConfig config = AppConfig.getInstance().new EfaConfig();
            config.DepartureRequest_BaseUrl = AppConfig.getInstance().MobileCommunity_Departures_BaseUrl;
            departureHelper.setEfaConfig( config );
        }

        locationButton = (Button) findViewById(R.id.create_disruption_location_button);
        lineButton = (Button) findViewById(R.id.create_disruption_line_button);
        disruptionTypeButton = (Button) findViewById(R.id.create_disruption_disruption_type_button);

        noteTextField = (EditText) findViewById( R.id.create_disruption_note_textfield );

        // The free-text permission controls both whether the note field is shown and, in the
        // submit handler, whether its text is sent.
        if ( SocialUtils.isAllowedTo( SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits() ) ) {
            noteTextField.setVisibility( View.VISIBLE );
        }
        else {
            noteTextField.setVisibility( View.GONE );
        }

        submitButton = (Button) findViewById(R.id.create_disruption_submit_button);
        submitButton.setText(I18n.get("Ok"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a second report from being posted while the first is still in flight.
                if ( isRequestRunning ) {
                    return;
                }
                String disruptionText = disruptionTypeButton.getText().toString();
                // With the default label set in onResume, this lookup yields "SLIGHTLY_DELAYED".
                String disruptionType = disruptionTypeToText.get(disruptionText);
                // A missing or invalid selection shows the retry dialog instead of sending
                // anything.
                if ( isDataMissingOrInValid( selectedLocation, selectedLine ) ) {
                    handleMissingData();
                }
                else {
                    // The whole payload is built in one try block; a JSONException only prints its
                    // trace, and nothing is sent.
                    try {
                        JSONObject coordsJSON = new JSONObject();
                        coordsJSON.put( "Name", selectedLocation.getNameWithoutPlatform() );
                        coordsJSON.put( "ID", selectedLocation.getID() );
                        // Coordinates are sent as X, a colon, Y and two trailing colons, so X 1000
                        // and Y 2000 give "1000:2000::".
                        coordsJSON.put( "Coords", selectedLocation.getCoordX()+":"+selectedLocation.getCoordY()+"::" );
                        Reference stopReference = new Reference( "Stop", coordsJSON.toString().replaceAll( "\"", "\\\"" ) );

                        JSONObject lineJSON = new JSONObject();
                        lineJSON.put( "Name", selectedLine.getName() );
                        lineJSON.put( "MOT", selectedLine.getMotType() );
                        lineJSON.put( "ID", selectedLine.getEfaLineID() );
                        lineJSON.put( "Towards", selectedLine.getDestination() );
                        Reference lineReference = new Reference( "Line", lineJSON.toString().replaceAll( "\"", "\\\"" ) );

                        Reference noteReference = null;
                        String noteText = null;
                        if ( SocialUtils.isAllowedTo( SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits() ) ) {
                            noteText = noteTextField.getText().toString();
                        }
                        // An empty note is treated like no note, so only non-empty text adds a
                        // third reference.
                        if ( noteText != null && noteText.length() > 0 ) {
                            JSONObject noteJSON = new JSONObject();
                            noteJSON.put( "Note", noteText );
                            noteReference = new Reference( "Note", noteJSON.toString().replaceAll( "\"", "\\\"" ) );
                        }

                        String communityId = ProfileManager.getInstance().getMobileCommunityID();
                        String requestUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+"/createReport/";
                        ArrayList<Reference> references = new ArrayList<Reference>();
                        references.add( stopReference );
                        references.add( lineReference );
                        if ( noteReference != null ) {
                            references.add( noteReference );
                        }

                        JSONObject jsonMessage = CreateReportMessage.createJson(
                                disruptionType, references, communityId, true );

                        // Set only after all JSON building has succeeded, so a JSONException
                        // leaves the flag false and the user can tap again.
                        isRequestRunning = true;
                        HttpPostRequest.request( requestUrl, jsonMessage.toString().getBytes(), null, new IHttpListener() {
                            @Override
                            public void onResponseReceived( final HttpRequest responseRequest ) {
                                isRequestRunning = false;
                                try {
                                    CreateReportResponse response = CreateReportMessage.parseResponse( responseRequest.getInputStream() );
                                    // Error code 14 drops the stored community ID; the report
                                    // still counts as failed below, because only code 0 is treated
                                    // as success.
                                    if ( response.getErrorCode() == 14 ) {
                                        // change current community to none
                                        ProfileManager.getInstance().removeMobileCommunityID();
                                    }
                                    if ( response.getErrorCode() == 0 ) { // ok
                                        // On success the global notes are refreshed, then the UI
                                        // thread shows a confirmation toast and closes the form.
                                        GlobalDataManager.getInstance().refreshNotes();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(CreateDisruptionReport.this,
                                                        I18n.get("CommunityDisruptions.ReportCreated"),
                                                        Toast.LENGTH_SHORT).show();
                                                CreateDisruptionReport.this.finish();
                                            }
                                        });
                                    }
                                    else {
                                        onFailedCreateReport();
                                    }
                                } catch (IOException e) {
                                    // A response that cannot be read is handled like a server
                                    // error: failure toast, then finish.
                                    e.printStackTrace();
                                    onFailedCreateReport();
                                }
                            }

                            @Override
                            public void onContentUpdate(HttpRequest request) {
                            }

                            @Override
                            public void onAborted(HttpRequest request) {
                                // An aborted post also clears the flag and closes the form with
                                // the failure message.
                                isRequestRunning = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CreateDisruptionReport.this, getApplicationContext().getResources().getString(R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
                                        CreateDisruptionReport.this.finish();
                                    }
                                });
                            }
                        } );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.create_disruption_cancel_button);
        cancelButton.setText(I18n.get("Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateDisruptionReport.this.finish();
            }
        });

        // The action bar is built from views under this layout root, addressed by the icon, title
        // and action container IDs.
        View actionBarParent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(actionBarParent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));

        // Analytics start only when a non-empty tracking ID is configured; onDestroy stops them.
        String analyticsGoogle_UA = AppConfig.getInstance().GoogleAnalytics_UA;
        if ( analyticsGoogle_UA != null && analyticsGoogle_UA.length() > 0 ) {
            StateManager.getInstance().startGoogleAnalytics( analyticsGoogle_UA, this.getApplication() );
        }
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        StateManager.getInstance().stopGoogleAnalytics();
    }

    /**
     * Shows the failure toast and closes the activity; it posts to the UI thread because it is
     * called from the HTTP response callback.
     */
    protected void onFailedCreateReport() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CreateDisruptionReport.this, getApplicationContext().getResources().getString(R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
                CreateDisruptionReport.this.finish();
            }
        });
    }

    /**
     * Clearing both keys on pause means a selection stored under them applies only until the
     * activity next pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedOdv");
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Only departure requests are handled here; the report post uses its own anonymous
        // listener.
        if ( request instanceof DepartureRequest ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
                    Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
                    // A stored line and stop are applied only as a pair; otherwise the first
                    // collected stop and its first line become the defaults, and an empty result
                    // shows the retry dialog.
                    if ( line != null && odv != null ) {
                        setSelectedLine( line );
                        setSelectedLocation( odv );
                    }
                    else if ( stops.size() > 0 ) {
                        setSelectedLocation( stops.get(0) );
                        // The first stop is whichever one the first departure named, so the
                        // default depends on the order in which departures arrive.
                        ArrayList<Line> lines = stopToLines.get( stops.get(0).getNameWithoutPlatform() );
                        if ( lines.size() > 0 ) {
                            setSelectedLine( lines.get(0) );
                        }
                    }
                    else {
                        handleMissingData();
                    }
                }
            });
            progressDialog.dismiss();
            // A non-zero return code shows the retry dialog even if departures were collected.
            if ( request.getReturnCode() != 0 ) {
                handleMissingData();
            }
        }
    }

    /**
     * Runs each time the form becomes visible: it applies any stored selection, wires the three
     * pickers and starts a new search round, so returning from the settings screen searches again.
     */
    @Override
    public void onResume() {
        super.onResume();
        StateManager.getInstance().changeToState(STATE_CREATE_REPORT);

        Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
        Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
        if ( line != null ) {
            setSelectedLine( line );
        }

        lineButton.setClickable(true);
        lineButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line picker needs a chosen stop, because the lines offered are those
                // collected under that stop's name.
                if ( selectedLocation == null ) {
                    return;
                }
                final ArrayList<Line> lines = stopToLines.get( selectedLocation.getNameWithoutPlatform() );
                if ( lines != null && lines.size() > 0 ) {
                    // show dialog with possible lines
                    final CharSequence[] items = new CharSequence[lines.size()];
                    for ( int i = 0; i < lines.size(); i++ ) {
                        // Each entry shows the line name and destination separated by a space, for
                        // example "U2 Centre"; the chosen index maps back into the same list.
                        items[i] = lines.get(i).getName()+" "+lines.get(i).getDestination();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                    builder.setTitle( I18n.get("Disruptions.What?") );
                    builder.setItems( items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int item) {
                            setSelectedLine( lines.get(item) );
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } );

        if ( odv != null ) {
            setSelectedLocation( odv );
        }
        locationButton.setClickable(true);
        locationButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shown until at least one stop has been collected.
                if ( stops == null || stops.size() <= 0 ) {
                    return;
                }
                // show dialog with possible stops
                final CharSequence[] items = new CharSequence[stops.size()];
                for ( int i = 0; i < stops.size(); i++ ) {
                    items[i] = stops.get(i).getNameWithoutPlatform();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                builder.setTitle( I18n.get("Disruptions.Where?") );
                builder.setItems( items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int item) {
                        setSelectedLocation( stops.get(item) );
                        // The label is the stop's name without platform, which is also the map
                        // key, so the chosen stop's lines are found by that text; the first of
                        // them becomes the selected line.
                        ArrayList<Line> lines = stopToLines.get( items[item] );
                        if ( lines.size() > 0 ) {
                            setSelectedLine( lines.get(0) );
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } );

        // Every resume resets the type to the slightly delayed label, which is the default that
        // submit maps to its key.
        disruptionTypeButton.setText(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"));
        disruptionTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show dialog with allowed disruption types
                final CharSequence[] items;
                String possibleDisruptionTypesText = AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues;
                // Allowed types come from configuration as a semicolon-separated list; for example
                // "EARLY;CANCELED" gives two items, each labelled by the I18n entry
                // "CommunityDisruptions." plus the key.
                String[] possibleDisruptionTypes = possibleDisruptionTypesText.split(";");
                items = new CharSequence[possibleDisruptionTypes.length];
                for ( int i = 0; i < possibleDisruptionTypes.length; i++ ) {
                    items[i] = I18n.get("CommunityDisruptions."+possibleDisruptionTypes[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                builder.setTitle( I18n.get("Disruptions.WhatsWrong?") );
                builder.setItems( items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int item) {
                        // Only the label is stored; submit maps it back to a key through
                        // disruptionTypeToText.
                        disruptionTypeButton.setText(items[item]);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        getPossibleEntriesInSurroundings();
    }

    /**
     * @param actionBar the actionBar to set
     */
    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Stores the line and shows its name and destination on the line button.
     */
    protected void setSelectedLine( Line line ) {
        selectedLine = line;
        lineButton.setText( line.getName()+" "+line.getDestination() );
    }

    /**
     * Stores the stop and shows its name without platform on the location button; the line
     * selection is left unchanged.
     */
    protected void setSelectedLocation( Odv odv ) {
        selectedLocation = odv;
        locationButton.setText( odv.getNameWithoutPlatform() );
    }


    /* ******************************************************
     * DepartureHelper
     ******************************************************/

    @Override
    public void onDepartureRequestFinished(int returnCode) {
        // DepartureHelper calls this when its request ends. It chooses the same defaults as
        // onResponseReceived: a stored stop and line pair, else the first stop and its first line,
        // else the retry dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
                Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
                if ( line != null && odv != null ) {
                    setSelectedLine( line );
                    setSelectedLocation( odv );
                }
                else if ( stops.size() > 0 ) {
                    setSelectedLocation( stops.get(0) );
                    ArrayList<Line> lines = stopToLines.get( stops.get(0).getNameWithoutPlatform() );
                    if ( lines.size() > 0 ) {
                        setSelectedLine( lines.get(0) );
                    }
                }
                else {
                    handleMissingData();
                }
            }
        });
        progressDialog.dismiss();
        // A non-zero return code also shows the retry dialog, so the dialog can appear alongside
        // the selection made above.
        if ( returnCode != 0 ) {
            handleMissingData();
        }
    }

    @Override
    public void onDepartureError(int returnCode) {
        // Nothing
    }

    /**
     * Merges one departure from DepartureHelper into stops and stopToLines with the same duplicate
     * rules as onContentUpdate. It copies more of the departure's line: besides name, MOT and
     * destination, it takes branch, net, ID, direction, extension and project.
     */
    @Override
    public void onNewDeparture(Departure departure) {
        boolean found = false;
        for (Odv odv : stops) {
            if (odv.getNameWithoutPlatform().equals(departure.getDeparturePoint().getNameWithoutPlatform())) {
                found = true;
                break;
            }
        }
        if (!found) {
            stops.add(departure.getDeparturePoint());
        }

        ArrayList<Line> lines = stopToLines.get( departure.getDeparturePoint().getNameWithoutPlatform() );
        if ( lines == null ) {
            lines = new ArrayList<Line>();
            stopToLines.put( departure.getDeparturePoint().getNameWithoutPlatform(), lines );
        }
        // Duplicates are matched on line name and destination text, so the same line running in
        // two directions yields two entries.
        found = false;
        for ( Line line : lines ) {
            if ( line.getName().equals( departure.getLineName() ) && line.getDestination().equals( departure.getTowardsText() ) ) {
                found = true;
                break;
            }
        }
        if ( !found ) {
            // ignore departures that do not have a lineName or a towards text
            if ( departure.getLineName() == null || departure.getTowardsText() == null ) {
                return;
            }
            Line line = new Line();
            line.setName(departure.getLineName());
            line.setMotType(departure.getMot());
            line.setDestination(departure.getTowardsText());
            line.setBranch(departure.getLine().getBranch());
            line.setNet(departure.getLine().getNet());
            line.setId(departure.getLine().getId());
            line.setDirection(departure.getLine().getDirection());
            line.setExtension(departure.getLine().getExtension());
            line.setProject(departure.getLine().getProject());
            lines.add( line );
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
        // Nothing
    }

    /* ******************************************************
     * State Manager Information
     ******************************************************/

    private static final String STATE_CREATE_REPORT = "Disruptions.CreateReport";

}
