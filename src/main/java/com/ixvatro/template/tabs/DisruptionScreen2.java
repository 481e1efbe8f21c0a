/*
 * Shows disruption notes and community reports grouped per line, either as a standalone activity
 * or as a tab inside a host activity, with a text filter, favorite toggling and a refresh button.
 * Both entry paths, onCreate and onCreateAsTab, end in createLayout, which wires up the filter,
 * the list adapter, the action buttons and the favorite animations. Data comes from
 * GlobalDataManager: updateNotesFromGlobal rebuilds the lineToNotes map from the current notes,
 * reports, favorites preference and filter text, then refills the adapter or shows a hint. In
 * standalone mode the MainLoop heartbeat compares the global note timestamp with
 * lastDisruptionUpdate to trigger rebuilds and close the progress dialog. Favorites live in the
 * "FavoriteLines" preference as ';'-separated "name,motType,provider" entries, read by isFavorite
 * and rewritten by onStateToggled.
 */
package com.ixvatro.template.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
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
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.LineStatus;
import com.ixvatro.efa.ui.views.disruption.LineStatusListAdapter;
import com.ixvatro.efa.ui.views.disruption.LineStatusView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the heartbeat listener for refreshes, the click listener for list rows, and the toggle
 * listener for the favorite switch on each LineStatusView.
 */
public class DisruptionScreen2 extends TabableActivity implements MainLoop.HeartbeatListener, View.OnClickListener, LineStatusView.ToggleLineStatusListener {
	
	/**
	 * Layout in which all views are looked up: the own layout's scroll_content in standalone mode,
	 * or the root view handed in by the host in tab mode.
	 */
	private LinearLayout rootView;
	/**
	 * Activity used for contexts, for starting other screens and for the progress dialog; this
	 * object in standalone mode, the host in tab mode.
	 */
	private Activity mainActivity;	
	/**
	 * Provider whose notes are listed, read from the global "SelectedProvider" value in onCreate;
	 * null lists notes of every provider, and no three-field favorite entry matches.
	 */
	private Provider selectedProvider;

	/**
	 * Current filter text, written by the text watcher and read on each rebuild; empty means
	 * unfiltered.
	 */
	protected String filterText = ""; 		 	
	private EditText disruptionFilter;
	private LinearLayout disruptionContent;
	private ImageButton disruptionRefresh;
	private NotificationButton numberOfDisruptionsNotification;
	private ImageButton createDisruptionMessage;
	protected ProgressDialog progressDialog;
	private TextView hintView;
	private ListView disruptionList;
	private TextView titleText;
	
	/**
	 * True only after onCreate; gates heartbeat registration and back-key handling, which in tab
	 * mode are left to the host.
	 */
	private boolean isFullActivity = false;
	/**
	 * Timestamp of the last note data this screen reacted to, compared with the global note
	 * timestamp in onHeartbeat; -1 means nothing loaded yet and makes onResume show the progress
	 * dialog.
	 */
	private long lastDisruptionUpdate = -1;

	/**
	 * Played on a toggled row before the list is rebuilt; both sets are built in createLayout.
	 */
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	
	private final String state = null;
	private static final String STATE_DISRUPTIONS_ALL = "Disruptions.All";
	private static final String STATE_DISRUPTIONS_FILTERED = "Disruptions.Filtered";
	private LineStatusListAdapter lineStatusAdapter = null;
	
	private Object content;

	/**
	 * Groups notes and reports by line name, so two Line objects with the same name share one
	 * entry; cleared and refilled on each rebuild.
	 */
	private final HashMap<String, LineStatus> lineToNotes = new HashMap<String, LineStatus>();	
	
	/**
	 * Looks up or creates the status for the line's name; the favorite flag is set only when the
	 * entry is created, so a later call with another flag does not change it. A null note only
	 * ensures that the entry exists, which is how favorites are seeded. Notes already present by
	 * equals are not added twice.
	 */
	protected void addLineStateEntry(Line line, Note note, boolean isFavorite) {
		LineStatus status;
		if (lineToNotes.containsKey(line.getName())){
			status = lineToNotes.get(line.getName());
		} else {
			status = new LineStatus(line, new ArrayList<Note>());
			status.setFavorite(isFavorite);
			lineToNotes.put(line.getName(), status);
		}
		
		if (note != null) {
			if (!status.getNotes().contains(note))
				status.getNotes().add(note);
		}
	}
	
	/**
	 * Same lookup as addLineStateEntry, but appends to the status's report list, so notes and
	 * reports for one line name end up in one entry.
	 */
	protected void addLineStateEntryReport(Line line, Report report, boolean isFavorite) {
		LineStatus status;
		if (lineToNotes.containsKey(line.getName())) {
			status = lineToNotes.get(line.getName());
		} else {
			status = new LineStatus(line, new ArrayList<Note>());
			status.setFavorite(isFavorite);
			lineToNotes.put(line.getName(), status);
		}
		
		if (report != null) {
			if (!status.getReports().contains(report))
				status.getReports().add(report);
		}
	}
	
	private void closeSoftKeyboard() {
		// Hides the keyboard for the window that holds rootView; called when the list is dragged.
		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);		
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);	
	}

	/**
	 * Must run before onResume, which reads disruptionFilter, and before updateNotesFromGlobal,
	 * which returns early while the adapter is null.
	 */
	protected void createLayout(){
		// Filter
		disruptionFilter = (EditText)rootView.findViewById(R.id.disruption_filter);
		disruptionFilter.setHint(I18n.get("DisruptionFilterHint"));
		// Every edit stores the text as a preference, switches the state between all and filtered,
		// and rebuilds the list at once.
		disruptionFilter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {
				filterText = disruptionFilter.getText().toString();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						MDVLogger.d("DisruptionScreen", "Text changed");
						ProfileManager.getInstance().setAppPreference("DisruptionFilterPreference", filterText);
						if (filterText.length() == 0)
							StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
						else
							StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
						updateNotesFromGlobal();
					}
				});
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});				
                
        // Created once and reused by showHint for every hint message.
        hintView = new TextView(mainActivity.getApplicationContext());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(lp);
        hintView.setTextAppearance(mainActivity.getApplicationContext(), R.style.HintView);        
        hintView.setPadding(15, 15, 10, 10);

        // Rows report clicks to onClick and favorite switches to onStateToggled.
        lineStatusAdapter = new LineStatusListAdapter(mainActivity.getApplicationContext());
        lineStatusAdapter.setViewOnClickListener(this);
        lineStatusAdapter.setToggleListener(this);
		
		disruptionContent = (LinearLayout)rootView.findViewById(R.id.disruption_content);
		// NewsList
        disruptionList = new ListView(mainActivity.getApplicationContext());
        // A transparent cache color hint keeps the list background transparent while scrolling.
        disruptionList.setCacheColorHint(Color.TRANSPARENT);
    	disruptionList.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    	disruptionList.setVisibility(View.VISIBLE);
    	disruptionList.setAdapter(lineStatusAdapter);
    	// The list is the first child of disruptionContent; updateNotesFromGlobal puts it back
    	// after showHint has replaced it.
    	disruptionContent.addView(disruptionList);
    	

    	// Refresh Button
		disruptionRefresh = new ImageButton(mainActivity.getApplicationContext());
		disruptionRefresh.setImageResource(R.drawable.refresh);
		disruptionRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onRefreshClicked(v);
			}			
		});						
		
		// Returning false leaves the event to the list, so scrolling still works; a drag only
		// closes the keyboard.
		disruptionList.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					closeSoftKeyboard();
				return false;
			}
		});
				
		// Create Message
		createDisruptionMessage = new ImageButton(mainActivity.getApplicationContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onCreateDisruptionMessageClicked();
			}				
		});						
		
		// Moves a row up 75 pixels over 300 ms; when the move ends the list is rebuilt, so the row
		// appears in its new place.
		TranslateAnimation slideUp = new TranslateAnimation(0, 0, 0, -75);
		slideUp.setDuration(300);
		slideUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				updateNotesFromGlobal();
			}
		});		
		TranslateAnimation slideDown = new TranslateAnimation(0, 0, 0, 75);
		slideDown.setDuration(300);
		slideDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				updateNotesFromGlobal();
			}
		});
		// One fade instance is shared by both sets; AnimationSet(false) lets each child keep its
		// own interpolator.
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(300);
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(slideUp);
		upAnim.addAnimation(fadeOut);
		downAnim = new AnimationSet(false);
		downAnim.addAnimation(slideDown);
		downAnim.addAnimation(fadeOut);
	}

	/**
	 * Posted to the UI thread so it can be called from heartbeat callbacks; does nothing when no
	 * dialog was ever shown.
	 */
	protected void hideProgressDialog() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();															
			}									
			
		});
	}

	/**
	 * Entries with two fields match on the name alone; entries with three match only when the name
	 * matches and the third field equals the selected provider. Example: for ["A,1", "B,2,X"],
	 * line B is a favorite under provider X but not under Y. Entries with other field counts are
	 * ignored. Because String.split drops trailing empty strings, an entry stored as "A,1," has
	 * two fields and matches under any provider.
	 */
	public boolean isFavorite(Line line, String[] favoriteLines) {
		for (int i = 0; i < favoriteLines.length; i++){
			String[] metaLineData = favoriteLines[i].split(",");
			if (metaLineData.length == 2) {
				if (metaLineData[0].equals(line.getName()))
					return true;
			} else {
				if (metaLineData.length == 3) {
					if (metaLineData[0].equals(line.getName()) && selectedProvider != null && metaLineData[2].equals(selectedProvider.getName()))
						return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Terms are expected in lower case; the line name is lowered and each term is checked as a
	 * substring. Example: terms ["u1","s5"] match "U12". An empty filter splits into one empty
	 * term, which every name contains, so all lines match.
	 */
	public boolean matchesFilter (Line l, String[] filterFor) {
		for (int i = 0; i < filterFor.length; ++i) {
			if (l.getName().toLowerCase().contains(filterFor[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Commas and semicolons count as separators like spaces, and runs of separators give no empty
	 * term. A note matches if any term occurs in its header or in any concerned line name.
	 */
	protected boolean noteMatchesCurrentFilter(Note n) {
		// Example: "u1, s5" becomes "u1  s5", then "u1 s5", then the terms ["u1","s5"].
		String filterForLower = filterText.toLowerCase();
		filterForLower = filterForLower.replace(',', ' ');
		filterForLower = filterForLower.replace(';', ' ');
		filterForLower = filterForLower.replace("  ", " ");
		String[] filterSplit = filterForLower.trim().split(" +");
		
		String headerContent = (n.getHeader().toLowerCase());
		// Line names are joined in lower case with spaces; null names are skipped, so a note with
		// no named lines matches only on its header.
		String lines = "";
		for (Line l : n.getConcernedLines()){
			if (l.getName() != null) {
				lines += l.getName().toLowerCase() + " ";
			}
		}
		
		boolean found = false;
		for (int i = 0; i < filterSplit.length; ++i) {
			if (headerContent.contains(filterSplit[i]) || lines.contains(filterSplit[i])){
				found = true;
				break;
			}
		}
		return found;		
	}

	@Override
	public void onClick(View v) {
		// Only LineStatusView rows react; any other view routed here is ignored.
		if (v instanceof LineStatusView) {
			final LineStatusView lsv = (LineStatusView)v;
			final ArrayList<Note> notes = lsv.getLineStatus().getNotes();
			final ArrayList<Report> reports = lsv.getLineStatus().getReports();
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The detail screen reads the selection from these global keys, so they are
					// set before the activity is started.
					GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", reports);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", lsv.getLineStatus().getLine());
			    	Intent i = new Intent(mainActivity.getApplicationContext(), DisruptionList.class);
			    	mainActivity.startActivity(i);
				}
			});
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);    	        
        setContentView(R.layout.disruptions2_standalone);
    	rootView = (LinearLayout)findViewById(R.id.scroll_content);    	 
    	rootView.setOrientation(LinearLayout.VERTICAL);    	    	    	
		titleText = (TextView)findViewById(R.id.disruption_screen_header_text);
		
		mainActivity = this;
    	
    	// Reads the provider set by the caller; onPause removes this value, so it reaches only
    	// this screen's creation.
    	selectedProvider = (Provider)GlobalDataManager.getInstance().getGlobalValue("SelectedProvider");
    	
    	new ActionBarController(rootView, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);		
    	
    	createLayout();		
    	
    	isFullActivity = true;
    }
	
	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup rootView, Bundle bundle){
		this.mainActivity = mainActivity;
		this.rootView = (LinearLayout)rootView;
		this.rootView.setOrientation(LinearLayout.VERTICAL);    	    	    	
		createLayout();		
	}
        
	/**
	 * Opens the report editor; onResume only offers this button when a community base URL is
	 * configured.
	 */
	protected void onCreateDisruptionMessageClicked() {
		Intent i = new Intent(mainActivity.getApplicationContext(), CreateDisruptionReport.class);
		mainActivity.startActivity(i);
	}
	
	@Override
	public void onHeartbeat(long timeMS){
		// Reacts only when the global notes are newer than what this screen last saw and a
		// timestamp exists. Example: after a refresh click sets lastDisruptionUpdate to the click
		// time, the rebuild waits until the global timestamp passes that time.
		if (lastDisruptionUpdate < GlobalDataManager.getInstance().getLastNoteUpdateTimestamp()
		&& GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() != -1) {
			hideProgressDialog();
			lastDisruptionUpdate = GlobalDataManager.getInstance().getLastNoteUpdateTimestamp();
			updateNotesFromGlobal();
			// The badge is updated only once the layout exists and a button has been supplied
			// through setNumberOfDisruptions.
			if (lineStatusAdapter != null && numberOfDisruptionsNotification != null) {
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						updateDisruptionNotification();
					}
				});
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// In standalone mode the back key closes this screen; in tab mode it falls through to the
    	// default handling.
    	if (isFullActivity && keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }			
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the provider passed in by the caller, so it does not carry over to the next
		// screen that reads it.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedProvider");
		if (isFullActivity)
			MainLoop.getInstance().removeListener(this);
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes items with ids 0 through 100, so menu entries added elsewhere do not show here;
		// always lets the menu be shown.
		for (int i = 100; i >= 0; --i) {
			menu.removeItem(i); // Clear layered settings
		}
		return true;		
	}
	
	public void onRefreshClicked(View v) {
		// Setting the marker to now makes onHeartbeat ignore the current data and wait for a
		// timestamp newer than this click, which also closes the dialog.
		lastDisruptionUpdate = System.currentTimeMillis();
		GlobalDataManager.getInstance().refreshNotes();
		showProgressDialog();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
		// Restores the state that matches the filter, as the text watcher does on each edit.
		if (disruptionFilter.getText().length() == 0)
			StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
		else
			StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
		
		// Only a tab host gets this screen's buttons; its action bar is cleared first, so buttons
		// from other tabs or earlier resumes are not kept.
		if (mainActivity instanceof MdvTabActivity) {
	    	((MdvTabActivity)mainActivity).getActionBarController().clear();
	    	
	    	if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null)
				((MdvTabActivity)mainActivity).getActionBarController().addAction(createDisruptionMessage);		    	
			((MdvTabActivity)mainActivity).getActionBarController().addAction(disruptionRefresh);
		}
		
		// Shows the wait dialog until the first data arrives; onHeartbeat or a rebuild hides it.
		if (lastDisruptionUpdate == -1)
			showProgressDialog();
		
		// Paired with the removal in onPause, so the heartbeat is only received while the
		// standalone screen is in front.
		if (isFullActivity)
			MainLoop.getInstance().addListener(this);
    }
	
	@Override
	public void onStateToggled(LineStatusView lineStatusView, boolean newState) {
		String favoritesList = ProfileManager.getInstance().getAppPreference("FavoriteLines");
		String newFavorites = "";			
		if (favoritesList == null)
			favoritesList = "";
		String[] favoriteLines = favoritesList.split(";");
    	
		// Search entry & de-/activate
		Line line = lineStatusView.getLineStatus().getLine();
		if (!newState) { // Copy and add current
			if (favoritesList.length() > 0) {
				newFavorites = favoritesList + ";";				
			}
			else {
				newFavorites = favoritesList;
			}
			newFavorites += line.getName() + "," + line.getMotType() + "," + (selectedProvider != null ? selectedProvider.getName() : "");
		} else { // Copy all except current
	    	for (int i = 0; i < favoriteLines.length; i++) {
	    		String [] metaLineData = favoriteLines[i].split(",");
				if (line.getName().equals(metaLineData[0])) {
					continue;
				}
				
				if (metaLineData.length >= 2) {
					newFavorites += metaLineData[0] + "," + metaLineData[1];
					if (metaLineData.length >= 3)
						newFavorites += "," + metaLineData[2];
					newFavorites += ";";
				}
	    	}
		}
		
		// Remove last ";" if nesessary
		if (newFavorites.endsWith(";"))
			newFavorites = newFavorites.substring(0, newFavorites.length() - 1); 		

		// Save
		ProfileManager.getInstance().setAppPreference("FavoriteLines", newFavorites);
		// Swap position			
		if (!newState)
			lineStatusView.startAnimation(upAnim);
		else
			lineStatusView.startAnimation(downAnim);

		
		// Recounts the badge at once, since the list itself only changes after the animation.
		updateDisruptionNotification();    	             	
	}
	
	/**
	 * Supplies the badge that updateDisruptionNotification writes; without it the count is
	 * computed but not shown.
	 */
	public void setNumberOfDisruptions(NotificationButton numberOfDisruptions) {
		numberOfDisruptionsNotification = numberOfDisruptions;
	}

	/**
	 * The dialog is closed first, so the hint is not hidden behind it.
	 */
	protected void showHint(final String hint){
		hideProgressDialog();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Clearing first detaches the reused hintView and the list, so adding hintView
				// again does not fail because it already has a parent.
				disruptionContent.removeAllViews();
								
				ImageView imageView = new ImageView(mainActivity.getApplicationContext()); 
				imageView.setImageResource(R.drawable.error_notify);
				disruptionContent.addView(imageView);

				hintView.setText(hint);						
				disruptionContent.addView(hintView);
				disruptionContent.requestLayout();
			}					
		});
	}
	
	protected void showProgressDialog() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Any dialog still open is dismissed, so only one is shown at a time.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = new ProgressDialog(mainActivity);
				progressDialog.setMessage(ContextProvider.getInstance().getContext().getResources().getString(R.string.please_wait_with_dots));			
				progressDialog.show();															
			}									
			
		});
	}
	
	/**
	 * Counts, for each note and then for each report, the distinct favorite lines it concerns, and
	 * sums these counts. Example: two notes on favorite line A plus one report on favorite lines A
	 * and B give 1 + 1 + 2 = 4. Notes are taken for every provider here, unlike in the list. A
	 * zero count, or the config flag that hides the icon, clears the badge text.
	 */
	protected void updateDisruptionNotification() {
		String favoritesList = ProfileManager.getInstance().getAppPreference("FavoriteLines");			
		String[] favoriteLines = new String[0];
		if (favoritesList != null && favoritesList.length() > 0)
			favoriteLines = favoritesList.split(";");
		int disruptionCounter = 0;
	    
		ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
		ArrayList<String> favoriteLineNamesWithNotes = new ArrayList<String>();
		for (Note note : notes) {
			// Reset for each note, so a line is counted once per note but again for every further
			// note.
			favoriteLineNamesWithNotes.clear(); // Reset
			for (Line l : note.getConcernedLines()){
				if (!favoriteLineNamesWithNotes.contains(l.getName()) && isFavorite(l, favoriteLines)) {
					favoriteLineNamesWithNotes.add(l.getName());
					++disruptionCounter;
				}
			}								
		}			
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
		if (reports != null) {
			for (Report report : reports) {					
				favoriteLineNamesWithNotes.clear(); // Reset
				for (Line l : report.getReferencedLines()){
					if (!favoriteLineNamesWithNotes.contains(l.getName()) && isFavorite(l, favoriteLines)) {
						favoriteLineNamesWithNotes.add(l.getName());
						++disruptionCounter;
					}
				}								
			}
		}
		
		if (numberOfDisruptionsNotification != null){
	    	if (disruptionCounter > 0 && !AppConfig.getInstance().Disruptions_HideNotificationIcon){
	    		numberOfDisruptionsNotification.setNotificationText(disruptionCounter + "");
	    	} else {
	    		numberOfDisruptionsNotification.setNotificationText("");
	    	}
	    	// postInvalidate allows the redraw request from any thread.
	    	numberOfDisruptionsNotification.postInvalidate();
		}			
	}
	
	/**
	 * Rebuilds on the UI thread; skipped until createLayout has made the adapter.
	 */
	protected void updateNotesFromGlobal(){
		if (lineStatusAdapter == null) return;
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				MDVLogger.d("DisruptionScreen2", "Updating notes...");
				ArrayList<Note> notes;
				// With a provider, only its notes are listed and the title shows its name; reports
				// are not limited by provider.
				if (selectedProvider != null) {
					notes = GlobalDataManager.getInstance().getNotes(selectedProvider.getName());
					if (titleText != null)
						titleText.setText(selectedProvider.getName());
				} else {
					notes = GlobalDataManager.getInstance().getNotes();
				}
				@SuppressWarnings("unchecked")
				ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
				// Puts the list back in case showHint had replaced it.
				disruptionContent.removeAllViews();	
				disruptionContent.addView(disruptionList);
				
				lineStatusAdapter.clear();
				lineToNotes.clear();
				
				// With neither notes nor reports, the hint replaces the list and the map stays
				// empty.
				if (notes.size() == 0 && (reports == null || reports.size() == 0)) {
	        		showHint(ContextProvider.getInstance().getContext().getResources().getString(R.string.error_no_disruptions_found));
	        	} else {
	        		hideProgressDialog();	        		
	        		
	    			String favoritesList = ProfileManager.getInstance().getAppPreference("FavoriteLines");			
	    			String[] favoriteLines = new String[0];
	    			if (favoritesList != null && favoritesList.length() > 0)
	    				favoriteLines = favoritesList.split(";");
	        		
	        		// Without a filter, favorites are seeded as empty entries, so those lines keep
	        		// the favorite flag set here; entries that gain no note or report are dropped
	        		// below. Two-field entries apply under any provider, three-field ones only
	        		// under the selected provider.
	        		if (filterText.length() == 0 && favoritesList != null && favoritesList.length() > 0) { // Init favorites
	                    for (int i = 0; i < favoriteLines.length; i++){
	                    	String[] metaLineData = favoriteLines[i].split(",");
	                    	if (metaLineData.length == 2 || (metaLineData.length > 2 && selectedProvider != null && metaLineData[2].equals(selectedProvider.getName()))) {
		                    	Line l = new Line();
		                    	l.setName(metaLineData[0]);
		                    	// The second field is parsed as an integer, matching the mot type
		                    	// that onStateToggled writes there.
		                    	l.setMotType(Integer.parseInt(metaLineData[1]));
		                    	addLineStateEntry(l, null, true);
	                    	}
	                    }
	        		}
	        		
	        		// Notes that name no line are grouped under one line with a localized name and
	        		// mot type -99.
	        		Line generic = new Line();
        			generic.setName(I18n.get("Generic"));
        			generic.setMotType(-99);
        			
		            String filterForLower = filterText.toLowerCase();
		    		filterForLower = filterForLower.replace(',', ' ');
		    		filterForLower = filterForLower.replace(';', ' ');
		    		filterForLower = filterForLower.replace("  ", " ");
		    		final String[] filterFor = filterForLower.trim().split(" +");
		    		
		    		for (Note note : notes) {
		    			if (note.getConcernedLines().size() == 0) { // Add generic entry unless filtered
		    				// Checked on the untrimmed string, so a filter of only commas or
		    				// spaces still hides generic notes, even though every line then
		    				// matches.
		    				if (filterForLower.length() > 0) {
		    					continue;
		    				}
		    				addLineStateEntry(generic, note, false);
		    			} else { // Add line entries
			    			for (Line l : note.getConcernedLines()) {
				    			if (matchesFilter(l, filterFor))
				    				addLineStateEntry(l, note, isFavorite(l, favoriteLines));
			    			}
		    			}
		    		}
		    				    		
		    		if (reports != null) {
		    			for (Report report : reports) {
			    			for (Line l : report.getReferencedLines()) {
				    			if (matchesFilter(l, filterFor))
		    						addLineStateEntryReport(l, report, isFavorite(l, favoriteLines));			    				
			    			}
		    			}
		    		}
	
	        		// Only lines with at least one note or report reach the adapter; they are
	        		// added in HashMap iteration order, which is not defined.
	        		for (String lineName : lineToNotes.keySet()){
	        			LineStatus status = lineToNotes.get(lineName);
	        			if (status.getNotes().size() > 0 || status.getReports().size() > 0)
	        				lineStatusAdapter.add(status);
	        		}
	        		
        			// Notes or reports exist, but none matched the filter.
        			if (lineStatusAdapter.getCount() == 0)
        				showHint(I18n.get("Error_NoDisruptionsMatchesFilter"));
	        	}	
				// Layout is requested on all three containers because their children were
				// replaced.
				disruptionContent.requestLayout();
				disruptionList.requestLayout();
				rootView.requestLayout();	
				MDVLogger.d("DisruptionScreen2", "Notes updated.");
			}					
			
		});
	}
	
}
