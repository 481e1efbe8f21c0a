/*
 * Shows disruption notes from GlobalDataManager in a tab, as a list sorted by header and narrowed
 * by a text filter. The refresh button asks for new notes and shows a spinning wait image, and
 * onHeartbeat rebuilds the list once the global note timestamp has caught up with the last local
 * update. The filter text is saved as an app preference and restored in onResume, and each change
 * switches StateManager between an all state and a filtered state. onCreateAsTab must run first,
 * because it builds the views and the animation that the later calls use. The views are attached
 * to the root only in onResume.
 */
package com.ixvatro.template.tabs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.disruption.DisruptionListAdapter;

import java.util.ArrayList;

public class DisruptionScreen extends TabableActivity implements MainLoop.HeartbeatListener {

    /**
     * State names handed to StateManager: the all state when the filter is empty, the filtered
     * state otherwise.
     */
    private static final String STATE_DISRUPTIONS_ALL = "Disruptions.All";

    private static final String STATE_DISRUPTIONS_FILTERED = "Disruptions.Filtered";

    private final String state = null;

    private LinearLayout disruptionListHeader;

    private  TextView disruptionFilterLabel;
    
    private LinearLayout rootView;

    private ListView disruptionList;
   
    private DisruptionListAdapter disruptionListAdapter;

    private EditText disruptionFilter;

    private TextView hintView;

    private RotateAnimation rotateAnimation;
    
    private AddInfoRequest aiRequest;
    

    protected ImageView progressImage;

    private NotificationButton numberOfDisruptionsNotification;

    private MdvTabActivity mainActivity;

    private ImageButton disruptionRefresh;

    protected String filterText = "";

    /**
     * Time in System.currentTimeMillis() of the last rebuild or refresh request; onHeartbeat
     * compares it with the global note timestamp.
     */
    private long lastDisruptionUpdate = 0;

    /**
     * Notes in the order updateNotesFromGlobal fills them, using the indexes addOrdered returns.
     */
    private final ArrayList<Note> notes = new ArrayList<Note>();

    /**
     * Inserts the note into the adapter before the first entry whose lowercase header sorts after
     * it, and returns that position. For adapter headers "b" and "d", a new "c" gives
     * "d".compareTo("c") > 0 at i=1, so it goes in at 1. An equal header never compares greater,
     * so a duplicate lands after the earlier one. A note that fails the filter is left out of the
     * adapter, and the method returns notes.size(), so the caller appends it at the end of notes.
     */
    protected int addOrdered(Note note) {
        if (!noteMatchesCurrentFilter(note)) {
            return notes.size();
        }
        for (int i = 0; i < disruptionListAdapter.getCount(); i++) {
            Note otherNote = disruptionListAdapter.getItem(i);

            String header1 = note.getHeader().toLowerCase();
            String header2 = otherNote.getHeader().toLowerCase();

            if (header2.compareTo(header1) > 0) {
                disruptionListAdapter.insert(note, i);
                return i;
            }
        }
        disruptionListAdapter.add(note);
        return disruptionListAdapter.getCount() - 1;
    }

    private void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.mainActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
    }

    /**
     * progressImage exists only after showProgressDialog has run. Cutting the duration and repeat
     * count before clearing ends the infinite spin set up there.
     */
    protected void hideProgressDialog() {
        if (progressImage != null) {
            rotateAnimation.setDuration(1);
            rotateAnimation.setRepeatCount(0);
            progressImage.clearAnimation();
        }
    }

    /**
     * One full turn around the view's centre at constant speed. showProgressDialog sets the
     * duration and repetition each time it starts the spin.
     */
    protected void initAnimations() {
        rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                .5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Commas and semicolons act as separators and runs of spaces are split apart, so "U1, Bus"
     * gives the tokens "u1" and "bus". A note matches if any token occurs as a substring of its
     * header or of its joined line names, so "u1" also matches "u12". An empty filter splits to
     * one empty token, which every string contains, so every note matches.
     */
    protected boolean noteMatchesCurrentFilter(Note note) {
        String filterText = this.filterText.toLowerCase();
        filterText = filterText.replace(',', ' ');
        filterText = filterText.replace(';', ' ');
        filterText = filterText.replace("  ", " ");
        String[] filter = filterText.trim().split(" +");
        String header = note.getHeader().toLowerCase();
        String lines = "";
        // Line names are joined with trailing spaces, and lines without a name are skipped so
        // toLowerCase is not called on null.
        for (Line line : note.getConcernedLines()) {
            if (line.getName() == null)
                continue;
            lines += line.getName().toLowerCase() + " ";
        }

        boolean result = false;
        for (int f = 0; f < filter.length; f++) {
            if (header.contains(filter[f]) || lines.contains(filter[f])) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup c,
            Bundle savedInstanceState) {

        this.mainActivity = mainActivity;

        // The tab container is used as the vertical root. Its children are attached later, in
        // onResume and in the show methods, not here.
        rootView = (LinearLayout) c;
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(10, 20, 10, 5);

        hintView = new TextView(this.mainActivity.getApplicationContext());
        WindowManager.LayoutParams layoutParamsWW = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        hintView.setLayoutParams(layoutParamsWW);
        hintView.setTextAppearance(this.mainActivity.getApplicationContext(),
                R.style.HintView);
        hintView.setPadding(15, 15, 10, 10);

        disruptionListAdapter = new DisruptionListAdapter(this.mainActivity
                .getApplicationContext(), R.style.EfaView);
        disruptionList = new ListView(this.mainActivity
                .getApplicationContext());
        disruptionList.setCacheColorHint(Color.TRANSPARENT);
        WindowManager.LayoutParams layoutParamsFF = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        disruptionList.setLayoutParams(layoutParamsFF);
        disruptionList.setVisibility(ListView.VISIBLE);

        // The header holds the filter label, the filter field and the refresh button. It is
        // inflated without a parent so it can be removed and re-added to rootView again and again.
        disruptionListHeader = (LinearLayout) this.mainActivity
                .getLayoutInflater().inflate(R.layout.disruption_list_header,
                        null);
        disruptionFilterLabel = (TextView) disruptionListHeader
                .findViewById(R.id.disruption_filter_label);
        disruptionFilterLabel.setText(I18n.get("DisruptionFilterLabel"));

        disruptionRefresh = (ImageButton) disruptionListHeader
                .findViewById(R.id.refresh_disruption_button);

        disruptionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stamping the request time makes onHeartbeat skip until GlobalDataManager reports
                // an update at least this recent, so the spinner stays up until fresh notes
                // arrive.
                lastDisruptionUpdate = System.currentTimeMillis();
                GlobalDataManager.getInstance().refreshNotes();
                showProgressDialog();
            }
        });

        disruptionFilter = (EditText) disruptionListHeader
                .findViewById(R.id.disruption_filter_text);
        
        disruptionFilter.setHint(I18n.get("DisruptionFilterHint"));
        
        disruptionFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text, persists it, switches the StateManager state to match
                // emptiness, and rebuilds the list through the new filter.
                DisruptionScreen.this.filterText = disruptionFilter.getText()
                        .toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DisruptionScreen", "Text changed");
                        ProfileManager.getInstance().setAppPreference("DisruptionFilterPreference", DisruptionScreen.this.filterText);
                        if (DisruptionScreen.this.filterText.length() == 0) {
                            StateManager.getInstance().changeToState(
                                    STATE_DISRUPTIONS_ALL);
                        } else {
                            StateManager.getInstance().changeToState(
                                    STATE_DISRUPTIONS_FILTERED);
                        }
                        updateNotesFromGlobal();
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        // Scrolling the list hides the soft keyboard
        disruptionList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only move events close the keyboard. Returning false leaves the event to the
                // list so it still scrolls.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    closeSoftKeyboard();
                }
                return false;
            }
        });

        // The rotation must exist before showProgressDialog or hideProgressDialog can use it.
        initAnimations();
    }

    @Override
    public void onHeartbeat(long cnt) {
        // Skips while the last local update is newer than the global note data. Equal timestamps
        // still go through to the rebuild.
        if (lastDisruptionUpdate > GlobalDataManager.getInstance()
                .getLastNoteUpdateTimestamp()) {
            return;
        }
        hideProgressDialog();
        // Moving the stamp to now means later heartbeats skip until the next global update.
        lastDisruptionUpdate = System.currentTimeMillis();
        updateNotesFromGlobal();

        // The badge needs setNumberOfDisruptions to have been called. It shows the total count of
        // global notes, not the filtered count, and is blanked when there are none or when the
        // config hides it.
        if (disruptionListAdapter != null
                && numberOfDisruptionsNotification != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
                    if (notes.size() > 0 && !AppConfig.getInstance().Disruptions_HideNotificationIcon) numberOfDisruptionsNotification.setNotificationText(notes.size() + "");
                    else numberOfDisruptionsNotification.setNotificationText("");
                    numberOfDisruptionsNotification.postInvalidate();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are re-attached on every resume, because the show methods may have swapped the
        // list for a hint or the spinner.
        rootView.removeAllViews();
        rootView.addView(disruptionListHeader);
        rootView.addView(disruptionList);

        mainActivity.getActionBarController().clear();

        disruptionList.setAdapter(disruptionListAdapter);

        String filterText2 = ProfileManager.getInstance().getAppPreference("DisruptionFilterPreference");
        
        // The state is chosen from the field's current text, before the saved preference is loaded
        // into it.
        if (disruptionFilter.getText().length() == 0) {
            StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
        } else {
            StateManager.getInstance()
                    .changeToState(STATE_DISRUPTIONS_FILTERED);
        }
        
        // Setting the saved text fires afterTextChanged, which sets the state again from the
        // restored text and rebuilds the list.
        disruptionFilter.setText(filterText2);
    }

    public void setNumberOfDisruptions(
            NotificationButton numberOfDisruptionsNotification) {
        this.numberOfDisruptionsNotification = numberOfDisruptionsNotification;
    }

    /**
     * Replaces the list with an error icon and the hint text under the header, and stops any
     * running spinner first.
     */
    protected void showHint(final String hint) {
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootView.removeAllViews();
                rootView.addView(disruptionListHeader);
                ImageView img = new ImageView(
                        DisruptionScreen.this.mainActivity
                                .getApplicationContext());
                img.setImageResource(R.drawable.error_notify);
                rootView.addView(img);
                hintView.setText(hint);
                rootView.addView(hintView);
                rootView.requestLayout();
            }
        });

    }

    /**
     * A new wait image is made on each call and stored in progressImage, so hideProgressDialog
     * stops the most recent one. The header stays above it so the filter is still usable.
     */
    protected void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotateAnimation.setDuration(3000);
                rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                rootView.removeAllViews();
                rootView.addView(disruptionListHeader);
                progressImage = new ImageView(
                        DisruptionScreen.this.mainActivity
                                .getApplicationContext());
                progressImage.setImageResource(R.drawable.please_wait);
                rootView.addView(progressImage);
                progressImage.startAnimation(rotateAnimation);
                hintView.setText(ContextProvider.getInstance().getResources()
                        .getString(R.string.please_wait_with_dots));
                rootView.addView(hintView);
                rootView.requestLayout();
            }
        });

    }

    /**
     * Rebuilds both notes and the adapter from the global list. If no notes exist, the
     * no-disruptions hint is shown; if notes exist but none pass the filter, the adapter stays
     * empty and the no-match hint is shown.
     */
    protected void updateNotesFromGlobal() {
        if (notes == null || disruptionListAdapter == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                Log.d("DisruptionScreen","Updating notes...");
                
                ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();

                DisruptionScreen.this.notes.clear();
                disruptionListAdapter.clear();
                // The list is put back under the header first, undoing any earlier hint or
                // spinner, before the empty cases may replace it again.
                rootView.removeAllViews();
                rootView.addView(disruptionListHeader);
                rootView.addView(disruptionList);

                if (notes.size() == 0) {
                    showHint(ContextProvider.getInstance().getResources()
                            .getString(R.string.error_no_disruptions_found));
                } else {
                    hideProgressDialog();
                    for (Note note : notes) {
                        int idx = addOrdered(note);
                        DisruptionScreen.this.notes.add(idx, note);
                    }
                    if (disruptionListAdapter.getCount() == 0) {
                        showHint(I18n.get("Error_NoDisruptionsMatchesFilter"));
                    }
                }
                disruptionList.postInvalidate();
            }
        });

    }
}
