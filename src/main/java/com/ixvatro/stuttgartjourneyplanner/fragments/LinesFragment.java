/*
 * Lets the user search transit lines by typed text and keeps a saved list of recently opened
 * lines. Each edit restarts a 600 ms timer; when it fires, an ROPRequest is sent, and its response
 * fills the suggestion adapter on the UI thread. Picking a line, from the suggestions or from the
 * history, moves it to the front of the history, saves the history as JSON in the activity's
 * SharedPreferences and opens a MapFragment for that line. The text watcher, the isLineSelected
 * flag and the lines buffer are shared by the watcher, the response handler and the two layout
 * modes. onCreateView must run before onResume, because it sets prefs, rootView and lineTextView.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.SJPLineListAdapter;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LinesFragment extends SJPFragment implements IHttpListener, SJPLineListAdapter.LineListAdapterListener {
    static final String TAG_DATE_PICKER = "DATE_PICKER";
    /**
     * Preference key under which the history is stored as a Gson JSON array of Line objects.
     */
    private static final String LINE_HISTORY_LIST = "LinesHistoryList";
    private JourneyPlannerEditText lineTextView;
    private ListView lineResultListView;
    /**
     * Holds the line whose click failed for lack of network, so the retry button can replay
     * onLineClicked. The cancel button clears it.
     */
    private Line lineStopSequenceToRetry;
    private SJPLineListAdapter lineSuggestListAdapter;
    private Drawable iconMore;
    private RelativeLayout resultLayout;
    private RelativeLayout mainLayout;
    /**
     * Buffer for the latest search response. The watcher and the layout switches clear it, and the
     * adapter receives a copy of it, not the list itself.
     */
    private ArrayList<Line> lines = new ArrayList<Line>();
    private ArrayList<Line> linesHistory = new ArrayList<Line>();
    private TextWatcher pointTextWatcher;
    protected Handler lineSuggestHandler = new Handler();
    /**
     * The watcher removes any pending post of this runnable before posting it again. Fast typing
     * therefore ends in one request, sent 600 ms after the last keystroke.
     */
    private final Runnable lineSuggestRunnable = new Runnable() {
        public void run() {
            requestPossibleMatches();
        }
    };
    private View rootView;
    private SharedPreferences prefs;
    private LayoutInflater inflater;
    /**
     * While true, the next non-empty text change does not start a search and resets the flag. This
     * lets the field show a chosen line without searching for it again.
     */
    boolean isLineSelected;
    Line line;

    @Override
    protected void closeSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        lineTextView.postInvalidate();
    }

    public ArrayList<Line> getLinesHistoryList() {
        // Because of type erasure, Gson needs the full generic type from a TypeToken to build Line
        // elements rather than generic maps.
        Type linesHistoryListType = new TypeToken<ArrayList<Line>>(){}.getType();
        String linesHistoryListString = prefs.getString(LINE_HISTORY_LIST, "");
        // The empty default means no history has been saved yet. A fresh empty list is returned so
        // callers can add to it and save it.
        if (linesHistoryListString.equals("")) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(linesHistoryListString, linesHistoryListType);
    }

    private void initLayout(View rootView) {
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.lines_main_layout);
        resultLayout = (RelativeLayout) rootView.findViewById(R.id.lines_request_result_panel);
        lineResultListView = (ListView) rootView.findViewById(R.id.lines_request_list);

        this.iconMore = getResources().getDrawable(R.drawable.icon_more);
        this.iconMore.setBounds(0, 0, iconMore.getIntrinsicWidth(), iconMore.getIntrinsicWidth());

        lineTextView = (JourneyPlannerEditText) rootView.findViewById(R.id.lines_origin_textview);
        lineTextView.setShowCurrentLocationIcon(false);
        lineTextView.requestFocus();

        // Every change cancels the pending search and empties the buffer. Non-empty text with no
        // selected line shows the suggestion panel and schedules a search. Empty text returns to
        // the default layout and forgets the current line.
        pointTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                lineSuggestHandler.removeCallbacks(lineSuggestRunnable);
                lines.clear();
                if (lineTextView.getText().length() > 0) {
                    if (!isLineSelected) {
                        switchToInputSuggestionListMode();
                        lineSuggestHandler.postDelayed(lineSuggestRunnable, 600);
                    } else {
                        isLineSelected = false;
                    }
                } else if (lineTextView.getText().length() <= 0) {
                    isLineSelected = false;
                    switchToDefaultLayoutMode();
                    line = null;
                    lineTextView.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };

        lineSuggestListAdapter = new SJPLineListAdapter(getActivity());
        lineSuggestListAdapter.setLineListener(this);
        // Attaches the watcher, so it must come after the watcher is created above.
        refreshHeader();
    }

    private void initLinesHistory() {
        this.linesHistory = getLinesHistoryList();
        // With no saved lines, the history title and its divider are hidden.
        if (this.linesHistory != null && this.linesHistory.size() == 0) {
            ((TextView)rootView.findViewById(R.id.lines_history_title)).setVisibility(LinearLayout.GONE);
            rootView.findViewById(R.id.lines_tab_buttons_bottom_divider).setVisibility(LinearLayout.GONE);
        }

        LinearLayout linesHistoryContainer = ((LinearLayout)rootView.findViewById(R.id.lines_history_layout));
        // Rebuilds the list from scratch, so calling this again after a deletion leaves no stale
        // rows.
        linesHistoryContainer.removeAllViews();
        linesHistoryContainer.addView(UIHelper.generateSeparatorView(getActivity()));

        for (final Line line : this.linesHistory) {
            View itemView = this.inflater.inflate(R.layout.lines_result_item2, linesHistoryContainer, false);
            linesHistoryContainer.addView(itemView);
            // Each row carries its Line as a tag, and the click and long-click handlers read it
            // back from the view.
            itemView.setTag(line);
            ImageView image = (ImageView)itemView.findViewById(R.id.line_icon);
            image.setImageBitmap(ImageHelper.getLineIcon(getContext(), line));
            TextView lineNumberText = (TextView)itemView.findViewById(R.id.line_number_text);
            lineNumberText.setText(String.valueOf(line.getNumber()), TextView.BufferType.SPANNABLE);

            TextView lineDestinationText = (TextView)itemView.findViewById(R.id.line_direction_text);
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            // The description is shown if present; otherwise the destination is shown.
            StringBuilder descriptionText = new StringBuilder();
            if (line.getDescription() != null) {
                descriptionText.append(line.getDescription());
            } else {
                descriptionText.append(line.getDestination());
            }

            StringBuilder textValidity = new StringBuilder();
            // The validity suffix is added only when the config flag is off and validFrom is set
            // (-1 means unset). With an end date that is neither -1 nor the far-future stamp,
            // equal start and end give "valid on" with one date, and different ones give "valid
            // between" with FROM_DATE and TO_DATE replaced. Otherwise the suffix is "valid from"
            // with the start date.
            if (!AppConfig.getInstance().LinesStopSequence_ShowOnlyValidity && line.getValidFrom() != -1 ) {
                textValidity.append(" - ");

                // An end equal to the far-future stamp from DateTimeHelper.getStamp counts as
                // open-ended and is shown like a missing end.
                if (line.getValidTo() != -1 && line.getValidTo() != DateTimeHelper.getStamp("25001231", "0000")) {
                    if (line.getValidTo() == line.getValidFrom()) {
                        textValidity.append(getContext().getString(com.ixvatro.common.R.string.line_list_valid_on));
                        textValidity.append(" ").append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
                    } else  {
                        textValidity.append(getContext().getString(com.ixvatro.common.R.string.line_list_valid_between).replace("FROM_DATE",
                                DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy")).replace("TO_DATE", DateTimeHelper.getDateString(line.getValidTo(), "dd.MM.yyyy")));
                    }

                } else {
                    textValidity.append(getContext().getString(com.ixvatro.common.R.string.line_list_valid_from)).append(" ").append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
                }
            }

            // The line's own validity text is appended after the dates, with its own " - "
            // separator.
            if (!"".equals(line.getValidity())) {
                textValidity.append(" - ").append(line.getValidity());
            }

            SpannableString descriptionTextString = new SpannableString(descriptionText);
            SpannableString validitySpannable = new SpannableString(textValidity.toString());
            // Only the validity part is grey; the description keeps the default text colour.
            validitySpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, validitySpannable.length(), 0);

            ssb.append(descriptionTextString);
            ssb.append(validitySpannable);

            lineDestinationText.setText(ssb, TextView.BufferType.SPANNABLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Line line = (Line) view.getTag();
                    onLineClicked(line);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Line line = (Line) v.getTag();
                    onLineHistoryItemLongClicked(line);
                    return true;
                }
            });

            // A separator follows every row, matching the one added before the first row.
            if (this.linesHistory != null && this.linesHistory.size() != 0)
                linesHistoryContainer.addView(UIHelper.generateSeparatorView(getActivity()));
        }
    }

    /**
     * Shows the line as "number - description", or "number - destination" when there is no
     * description. Delete removes the first history entry that is equal by equalsWithoutName,
     * saves the list and redraws the rows.
     */
    protected void onLineHistoryItemLongClicked(final Line line) {
        String lineText;
        if (line.getDescription() != null) {
            lineText = line.getNumber() + " - " + line.getDescription();
        } else {
            lineText = line.getNumber() + " - " + line.getDestination();
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(lineText)
                .setPositiveButton(getResources().getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Line foundLine = null;
                            for (Line currentLine : linesHistory) {
                                if (currentLine.equalsWithoutName(line)) {
                                    foundLine = currentLine;
                                    break;
                                }
                            }
                            if (foundLine != null) {
                                linesHistory.remove(foundLine);
                            }
                            // Saving and redrawing happen even when no matching entry was found.
                            setLinesHistoryList(linesHistory);
                            initLinesHistory();
                        }
                    }).show();
    }

    @Override
    public void onAborted(HttpRequest aRequest) {

    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Blank text sends no request. The request reports back to this fragment through
     * onResponseReceived.
     */
    protected void onCalculateButtonClicked(JourneyPlannerEditText editText) {
        final String searchLineText = editText.getText().toString();
        if (!"".equalsIgnoreCase(searchLineText)) {
            ROPRequest ropRequest = new ROPRequest(searchLineText, this);
            ropRequest.start();
        }
    }

    @Override
    public void onContentUpdate(HttpRequest aRequest) {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the fragment instance, and its fields such as the history and the adapter, when
        // the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lines, container, false);
        // The history lives in the activity's private preferences under LINE_HISTORY_LIST.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        this.inflater = inflater;
        initLayout(rootView);
        initLinesHistory();
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_line);

        return rootView;
    }

    @Override
    protected void onErrorDialogCancelClicked(String status) {
        lineStopSequenceToRetry = null;
    }

    @Override
    protected void onErrorDialogRetryClicked(String status) {
        // Only the no-network error replays the remembered line; other statuses do nothing here.
        if ("ERROR_NO_NETWORK".equalsIgnoreCase(status)) {
            if (lineStopSequenceToRetry != null) {
                onLineClicked(lineStopSequenceToRetry);
            }
        }
    }

    @Override
    public void onLineClicked(Line line) {
        // Online, the history is deduplicated and the line is moved to the front: with history [A,
        // B, C], clicking a line equal to B gives [B, A, C]. The list is saved, and a MapFragment
        // is opened with "Line" and "ActionBarTitle" arguments. Offline, an error dialog built
        // from code -2 is shown and the line is kept for retry.
        if (isNetworkAvailable()){
            Line foundLine = null;
            for (Line currentLine : linesHistory) {
                if (currentLine.equalsWithoutName(line)) {
                    foundLine = currentLine;
                    break;
                }
            }
            if (foundLine != null) {
                linesHistory.remove(foundLine);
            }
            // The clicked instance replaces the stored one, so its current fields are what gets
            // saved.
            linesHistory.add(0, line);
            setLinesHistoryList(linesHistory);

            closeSoftKeyboard();
            MapFragment mapFragment = new MapFragment();
            final Bundle arguments = new Bundle();
            arguments.putSerializable("Line", line);
            arguments.putSerializable("ActionBarTitle", getResources().getString(R.string.map_fragment_actionbar_title_line_map));
            mapFragment.setArguments(arguments);
            mainActivity.addFragment(mapFragment);
        } else {
            showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), -2));
            lineStopSequenceToRetry = line;
        }
    }

    @Override
    public void onLineLongPressed(Line line) {
    }

    @Override
    public void onPause() {
        super.onPause();
        closeSoftKeyboard();
    }

    /**
     * The UI work is posted with runOnUiThread. A null activity means the fragment is detached, so
     * the result is dropped.
     */
    @Override
    public void onResponseReceived(HttpRequest aRequest) {
        if (aRequest instanceof ROPRequest) {
            ROPRequest ropRequest = (ROPRequest) aRequest;
            final ArrayList<Line> linesRequest = ropRequest.getLines();
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (linesRequest != null && linesRequest.size() != 0) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // isAdded is checked again inside the runnable, because the fragment may
                        // detach before it runs.
                        if (isAdded()) {
                            lines = new ArrayList<Line>();
                            for (Line line : linesRequest) {
                                lines.add(line);
                            }
                        }
                        if (isAdded() && lines != null && lines.size() != 0) {
                            lineSuggestListAdapter.clear();
                            // The adapter gets a shallow clone, so clearing lines on the next line
                            // leaves the shown suggestions intact.
                            lineSuggestListAdapter.setLineList((List<Line>) lines.clone());
                            lineSuggestListAdapter.notifyDataSetChanged();
                            lines.clear();
                        }
                    }
                });
            } else {
                // An empty or null result shows the "no line found" dialog and clears any previous
                // suggestions.
                showInformationDialog(getResources().getString(R.string.no_line_found));
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isAdded() && lines != null) {
                            lineSuggestListAdapter.clear();
                            lines.clear();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_lines_search));

        // Because the watcher is attached, clearing the text here switches to the default layout
        // and forgets the line, so each return starts a fresh search.
        lineTextView.setText("");
        lineTextView.requestFocus();
        lineTextView.updateDrawables();
        lineTextView.selectAll();

        // The "LinesFragmentHideKeyboard" global value stops the keyboard from opening once. It is
        // then removed, so the next resume opens the keyboard again.
        if (!GlobalDataManager.getInstance().hasGlobalValue("LinesFragmentHideKeyboard")) {
            openSoftKeyboard(lineTextView);
        } else {
            GlobalDataManager.getInstance().removeGlobalValue("LinesFragmentHideKeyboard");
        }
    }

    protected void openSoftKeyboard(View pointTextView) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(pointTextView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * The watcher is detached while the text is set in code, so this change starts no search, and
     * it is then attached again.
     */
    protected void refreshHeader() {
        lineTextView.removeTextChangedListener(pointTextWatcher);
        if (line != null) {
            lineTextView.setText(line.getNumber());
        } else {
            lineTextView.setText("");
        }
        lineTextView.addTextChangedListener(pointTextWatcher);
    }

    public void requestTrips() { }

    /**
     * Target of the debounced runnable; it searches for whatever text the field holds when the
     * timer fires.
     */
    private void requestPossibleMatches() {
        onCalculateButtonClicked(lineTextView);
    }

    /**
     * The length limit depends on screen density: 1.5 gives 21, 2 gives 24, 3 gives 25, and any
     * other density gives 20. For example, at density 2 a 30-character text becomes its first 24
     * characters plus "...".
     */
    public void setEllipsizedText(JourneyPlannerEditText editText, String text) {
        final float scale = getResources().getDisplayMetrics().density;

        int maxCharNumber = 20;

        if (scale == 1.5) {
            maxCharNumber = 21;
        } else if (scale == 2) {
            maxCharNumber = 24;
        } else if (scale == 3) {
            maxCharNumber = 25;
        }

        if ((text.length()) > maxCharNumber ) {
            String sequence = text.substring(0, maxCharNumber) + "...";
            editText.setText(sequence);
        } else {
            editText.setText(text);
        }
        Log.e("KA", "Max EMS" + editText.getLineCount());

    }

    /**
     * Serialises the whole list with Gson. commit writes synchronously, so the saved list can be
     * read back right away.
     */
    public void setLinesHistoryList(ArrayList<Line> linesHistoryList) {
        SharedPreferences.Editor sharedEditor = prefs.edit();
        sharedEditor.putString(LINE_HISTORY_LIST, new Gson().toJson(linesHistoryList));
        sharedEditor.commit();
    }

    /**
     * Hides the keyboard and the result panel and drops all suggestions. If a line is selected,
     * its number goes back into the field.
     */
    protected void switchToDefaultLayoutMode() {
        closeSoftKeyboard();
        mainLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        lineSuggestListAdapter.clear();
        lines.clear();
        if (line != null && isLineSelected) {
            lineTextView.setText(line.getNumber());
        }
    }

    /**
     * The adapter is set again on each switch, so the list always shows lineSuggestListAdapter.
     */
    protected void switchToInputSuggestionListMode() {
        mainLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        lineResultListView.setAdapter(lineSuggestListAdapter);
    }
}
