/*
 * Lets the user pick how crowded a departure is and sends that choice as an occupancy report.
 * onCreate reads the stop, line and departure from the arguments and sizes the video area.
 * initLayout fills the texts, seek bar and buttons, and it runs again each time the seek bar is
 * released. The seek bar updates occupancy and previews_occupancy, and playVideo uses both to pick
 * a transition clip, which plays on the TextureView once its surface exists. The OK button runs
 * reportAlreadySent first and otherwise calls createReportsForLines, which posts the report and
 * opens the reward screen on success.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessagesOccupancySendFragment extends SJPFragment implements
        SJPFragment.SJPFragmentInformationDialogListener,
        TextureView.SurfaceTextureListener {

    /**
     * Read from the "Stop", "Line" and "Departure" arguments in onCreate; used for the title, the
     * duplicate check and the report references.
     */
    private Odv stop;
    private Line line;
    private Departure departure;

    private TextureView textureView;
    /**
     * Width is the display width in pixels; the height is derived from it in onCreate and applied
     * to the TextureView on every initLayout call.
     */
    private int textureViewWidth;
    private int textureViewHeight;

    /**
     * The player is created in onCreateView and released and nulled in onDestroyView; afd is the
     * raw clip being loaded, and videoSurface wraps the TextureView's SurfaceTexture.
     */
    private MediaPlayer mediaPlayer;
    private AssetFileDescriptor afd;
    private Surface videoSurface;

    /**
     * Set by the seek bar listener; initLayout(true) starts playVideo only when this is true, so a
     * release within the same band just leaves the player reset.
     */
    private boolean occupancyHasChanged = false; // at the start of the page the old value is set correctly.

    private enum Occupancy {
        LOW,
        MEDIUM,
        HIGH,
    }
    /**
     * Both start at LOW, so the first playVideo call sees them equal and plays the start clip; the
     * seek bar copies the current value into previews_occupancy before overwriting it.
     */
    private Occupancy previews_occupancy = Occupancy.LOW;
    private Occupancy occupancy = Occupancy.LOW;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment expects arguments carrying these three serializable entries.
        Bundle b = getArguments();
        stop = (Odv) b.getSerializable("Stop");
        line = (Line) b.getSerializable("Line");
        departure = (Departure) b.getSerializable("Departure");

        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // The TextureView spans the screen width; for example, a 1080 px wide display gives 1080 *
        // 828 / 620 = 1442 px of height after integer division.
        Display display = mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        textureViewWidth = metrics.widthPixels;
        // keep the 620:828 aspect ratio of the occupancy videos
        textureViewHeight = textureViewWidth * 828 / 620;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_messages_occupacy, container, false);
        // A new player is in the idle state, so playVideo can set a data source as soon as the
        // texture surface becomes available.
        mediaPlayer = new MediaPlayer();
        initLayout(false);

        return rootView;
    }

    /**
     * Hides the activity's action bar while this screen is in front; onPause shows it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((StuttgartJourneyPlannerMainActivity)getActivity()).hideActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((StuttgartJourneyPlannerMainActivity)getActivity()).showActionBar();
    }

    @Override
    public void onDestroyView() {
        // Frees the player together with the view; onCreateView creates a new one if the view is
        // built again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroyView();
    }

    /**
     * Binds the current stop, line and occupancy to the views and registers every listener again;
     * occupancyChanged is true only when called from a seek bar release.
     */
    private void initLayout(boolean occupancyChanged) {
        TextView lineInfo = (TextView) rootView.findViewById(R.id.user_message_send_line_info_textview);
        // The subtitle string carries <line> and <stop> placeholders, which are replaced with the
        // selected names.
        String title = getString(R.string.new_user_message_occupancy_send_subtitle).replace("<line>", line.getName()).replace("<stop>", stop.getName());
        lineInfo.setText(title);

        if (occupancyChanged) {
            // reset returns the player to idle so playVideo can set a new data source; when the
            // band did not change, the player stays reset with no clip loaded.
            mediaPlayer.reset();

            if (occupancyHasChanged) {
                playVideo();
            }
        }

        this.textureView = (TextureView) rootView.findViewById(R.id.user_message_send_movie_videoview);
        // Applies the size computed in onCreate.
        textureView.setLayoutParams(new LinearLayout.LayoutParams(textureViewWidth, textureViewHeight));
        // Playback of the first clip waits for onSurfaceTextureAvailable from this listener.
        this.textureView.setSurfaceTextureListener(this);

        TextView occupancyTitle = (TextView) rootView.findViewById(R.id.user_message_send_occupation_title_textview);
        TextView occupancySubTitle = (TextView) rootView.findViewById(R.id.user_message_send_occupation_subtitle_textview);

        switch (occupancy) {
            case LOW:
                occupancyTitle.setText(getString(R.string.new_user_message_occupancy_title_LOW));
                occupancySubTitle.setText(getString(R.string.new_user_message_occupancy_subtitle_LOW));
                break;
            case MEDIUM:
                occupancyTitle.setText(getString(R.string.new_user_message_occupancy_title_MEDIUM));
                occupancySubTitle.setText(getString(R.string.new_user_message_occupancy_subtitle_MEDIUM));
                break;
            case HIGH:
                occupancyTitle.setText(getString(R.string.new_user_message_occupancy_title_HIGH));
                occupancySubTitle.setText(getString(R.string.new_user_message_occupancy_subtitle_HIGH));
                break;
        }

        // The bar is snapped to the middle of its band (10, 50 or 90) and tinted green, yellow or
        // red by multiplying the progress drawable.
        SeekBar seekbar = (SeekBar) rootView.findViewById(R.id.user_message_send_occupation_seekbar);
        switch (occupancy) {
            case LOW:
                seekbar.setProgress(10);
                seekbar.getProgressDrawable().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
                break;
            case MEDIUM:
                seekbar.setProgress(50);
                seekbar.getProgressDrawable().setColorFilter(0xFFFFFF00, PorterDuff.Mode.MULTIPLY);
                break;
            case HIGH:
                seekbar.setProgress(90);
                seekbar.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
                break;
        }
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the release of the thumb counts: progress up to 33 is LOW, 66 or more is HIGH,
            // and anything between is MEDIUM. For example, a release at 40 gives MEDIUM, and
            // initLayout then snaps the bar to 50.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Occupancy occ;

                if (seekBar.getProgress() <= 33) {
                    occ = Occupancy.LOW;
                } else if (seekBar.getProgress() >= 66) {
                    occ = Occupancy.HIGH;
                } else {
                    occ = Occupancy.MEDIUM;
                }

                // A different band records the old value so the matching transition clip can be
                // chosen; the same band clears the flag so no clip is replayed.
                if (!occupancy.equals(occ)) {
                    previews_occupancy = occupancy;
                    occupancy = occ;
                    occupancyHasChanged = true;
                } else {
                    occupancyHasChanged = false;
                }

                // Rebuilds the texts and snaps the bar; each release also registers fresh
                // listeners.
                initLayout(true);
            }
        });

        Button okButton = (Button) rootView.findViewById(R.id.user_message_send_occupation_button);
        okButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
                // If this user already sent a matching report, a notice is shown instead of
                // sending; however the notice is dismissed, the app goes back twice on the
                // fragment stack.
                if (reportAlreadySent()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(getStringResourceByName("user_messages_same_report_already_sent"))
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(null, null);

                    AlertDialog alertDialog = builder.create();

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mainActivity.goBackOnFragmentStack();
                            mainActivity.goBackOnFragmentStack();
                        }
                    });

                    alertDialog.show();
                } else {
                    createReportsForLines();
                }
			}
        });

        TextView cancel = (TextView) rootView.findViewById(R.id.user_message_send_cancel_occupation_button);
        cancel.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
                // Cancel reuses the dialog callback, so it navigates back by the same two steps.
                onDialogDismissed();
			}
        });
    }

    /**
     * Loads and starts a clip chosen from the previous and current occupancy. Equal values play
     * occupancy_start; otherwise the clip named for the move plays, so LOW to HIGH plays
     * occupancy_low_to_high. Opening, setDataSource and prepare all run synchronously here, and an
     * IOException only prints its stack trace.
     */
    private void playVideo() {
        try {

            if (previews_occupancy.equals(occupancy)) {
                afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_start);
            } else {
                switch (occupancy) {
                    case LOW:
                        if (previews_occupancy.equals(Occupancy.MEDIUM)) {
                            afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_medium_to_low);
                        }
                        if (previews_occupancy.equals(Occupancy.HIGH)) {
                            afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_high_to_low);
                        }
                        break;
                    case MEDIUM:
                        if (previews_occupancy.equals(Occupancy.LOW)) {
                            afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_low_to_medium);
                        }
                        if (previews_occupancy.equals(Occupancy.HIGH)) {
                            afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_high_to_medium);
                        }

                        break;
                    case HIGH:
                        if (previews_occupancy.equals(Occupancy.LOW)) {
                            afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_low_to_high);
                        }
                        if (previews_occupancy.equals(Occupancy.MEDIUM)) {
                            afd = mainActivity.getResources().openRawResourceFd(R.raw.occupancy_medium_to_high);
                        }


                        break;
                }
            }

            // The raw resource is a region inside the package file, so the offset and length are
            // passed with the descriptor; afd is closed right after the data source is set, before
            // prepare.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Occupancy report with line, stop and trip references and posts it in a batch
     * under the user's mobile community ID. The response leads to the reward screen, a
     * not-authorized dialog or a failure toast.
     */
    private void createReportsForLines() {
        ArrayList<Report> reports = new ArrayList<Report>();

        final Report report = new Report();
        report.setType("Occupancy");

        // The content is the occupancy as a percentage string: LOW is 0, MEDIUM is 50 and HIGH is
        // 100.
        switch (this.occupancy) {
            case LOW:
                report.setContent("0");
                break;
            case MEDIUM:
                report.setContent("50");
                break;
            case HIGH:
                report.setContent("100");
                break;
        }

        ArrayList<Reference> refsList = new ArrayList<Reference>();

        // If any JSON put throws, the report is not added to the list and the exception is only
        // printed.
        try {
            JSONObject stopJson = new JSONObject();
            stopJson.put("Name", stop.getName());
            if (stop.getPlaceName() != null) {
                stopJson.put("PlaceName", stop.getPlaceName());
            }
            stopJson.put("ID", stop.getID());
            Odv depOdv = departure.getDeparturePoint();
            // Coordinates come from the departure's point, not from stop, and are joined as "x:y".
            stopJson.put("Coords", depOdv.getCoordX() + ":" + depOdv.getCoordY());

            Reference stopRef = new Reference("Stop", stopJson.toString().replaceAll("\"", "\\\""));

            JSONObject lineJson = new JSONObject();
            lineJson.put("Name", line.getName());
            lineJson.put("MOT", line.getMotType());
            lineJson.put("ID", line.getEfaLineID());
            lineJson.put("Towards", line.getDestination());

            Reference lineRef = new Reference("Line", lineJson.toString().replaceAll("\"", "\\\""));

            JSONObject tripJson = new JSONObject();
            tripJson.put("TripCode", departure.getTripCode());

            Reference tripRef = new Reference("TripInfo", tripJson.toString().replaceAll("\"", "\\\""));

            // References are added in the order line, stop, trip.
            refsList.add(lineRef);
            refsList.add(stopRef);
            refsList.add(tripRef);
            report.setReferencesList(refsList);

            reports.add(report);
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        JSONObject reqJson = CreateReportMessage.createBatchRequest(reports, ProfileManager.getInstance().getMobileCommunityID());

        // toString(1) can throw JSONException; the empty catch keeps a logging failure from
        // stopping the request.
        try {
            Log.i("CreateOccupancyData: ", reqJson.toString(1));
        } catch (Exception ex) {
        }

        // The body is the batch JSON as bytes in the platform default charset, posted to
        // createReport under the configured base URL.
        HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/",
                reqJson.toString().getBytes(), null, new IHttpListener() {

                    @Override
                    public void onResponseReceived(HttpRequest httpRequest) {

                        try {
                            // Only error codes 0, 11 and 14 are handled; any other code leaves the
                            // screen unchanged.
                            CreateReportResponse msg = CreateReportMessage.parseResponse(httpRequest.getInputStream());

                            if (msg.getErrorCode() == 14) {
                                // Code 14 drops the stored mobile community ID without showing the
                                // user anything.
                                ProfileManager.getInstance().removeMobileCommunityID();
                            } else if (msg.getErrorCode() == 0) {   // report created
                                // On success the global reports are refreshed and the reward
                                // screen opens with Type 3, which UserMessagesRewardFragment
                                // treats as occupancy.
                                UserMessagesRewardFragment userMessagesRewardFragment = new UserMessagesRewardFragment();
                                Bundle args = new Bundle();
                                args.putInt("Type", 3); // occupancy rewards
                                userMessagesRewardFragment.setArguments(args);
                                GlobalDataManager.getInstance().refreshReports();
                                mainActivity.addFragment(userMessagesRewardFragment);

                            } else if (msg.getErrorCode() == 11) {   // not authorized
                                // The dialog is posted to the UI thread; dismissing it calls
                                // onDialogDismissed.
                                mainActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        showInformationDialog(getStringResourceByName("user_messages_not_authorized"),
                                                UserMessagesOccupancySendFragment.this);
                                    }
                                });
                            }

                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            // A response that can't be read is handled as an aborted request and
                            // shows the same failure toast.
                            onAborted(httpRequest);
                        }
                    }

                    @Override
                    public void onAborted(HttpRequest httpRequest) {
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mainActivity, context.getResources().getString(R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onContentUpdate(HttpRequest httpRequest) {
                    }
                }
        );
    }

    /**
     * Checks whether a report for the stop already exists that references a line with the same name.
     * Only reports created by this user with the same line name and destination as the selected line count.
     *
     * @return {@code true} if such a report already exists, {@code false} if not
     */
    private boolean reportAlreadySent() {
        // These are the reports that GlobalDataManager holds for the selected stop.
        ArrayList<Report> reports = GlobalDataManager.getInstance().getReportsForStop(stop);

        if (reports.size() == 0) {
            return false;
        }

        for (Report r : reports) {
            if (r.isCreator()) {
                for (com.ixvatro.efa.basic.Line l : r.getReferencedLines()) {
                    if (l.getName().equals(line.getName()) && l.getDestination().equals(line.getDestination())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called by the not-authorized dialog and the cancel button; it pops two entries off the
     * fragment stack.
     */
    @Override
    public void onDialogDismissed() {
        mainActivity.goBackOnFragmentStack();
        mainActivity.goBackOnFragmentStack();
    }

    /**
     * Wraps the new SurfaceTexture in a Surface, hands it to the player and starts the clip for
     * the current state. On first display both occupancies are LOW, so occupancy_start plays.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface s = new Surface(surface);
        videoSurface = s;
        mediaPlayer.setSurface(s);
        playVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Releases the Surface made in onSurfaceTextureAvailable.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
