/*
 * Lets the user pick an intermediate stop (a via point) plus a pause length in minutes, either by
 * typing a name or by tapping an entry in the history or favourites lists. Each edit of the input
 * field, via the text watcher, first shows matching entries from the recent-stop history and then,
 * after a 500 ms quiet period, asks OdvSuggestHelper for server matches; these arrive through
 * onOdvSuggestNewMatch and are merged into one sectioned list in onOdvSuggestFinished. Picking an
 * entry sets point and isOdvSelected and returns to the default panel. The add button stores a
 * ViaPoint under the global key "Via", which onResume and onPause read back into point.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.FavouriteOdvAdapter;
import com.ixvatro.stuttgartjourneyplanner.adapters.SJPOdvListAdapter;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;
import com.ixvatro.stuttgartjourneyplanner.views.MinuteSelectionDialog;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ViaAddingFragment extends SJPOdvSuggestFragment implements MinuteSelectionDialog.MinuteSelectionDialogListener{
	
	/**
	 * Keys passed to StateManager: STATE_POINT_INPUT while the suggestion panel is shown,
	 * STATE_SHOW_LAST_FAVOURITE_ODVS while the default history/favourites panel is shown.
	 */
	private final static String STATE_POINT_INPUT = "ViaAddingFragment.Input.Via";
	private static final String STATE_SHOW_LAST_FAVOURITE_ODVS = "ViaAddingFragment.LastAndFavouriteOdvs";
	static final String TAG_PAUSE_DIALOG = "PAUSE_DIALOG";
    static final String TAG_DATE_PICKER = "DATE_PICKER";
    
	private SJPOdvListAdapter odvSuggestListAdapter;
	/**
	 * Together with odvSuggestRunnable this debounces server requests: callbacks are removed and
	 * re-posted on each edit, so only the last pending one runs.
	 */
	protected Handler odvSuggestHandler = new Handler();
	private TextWatcher viaPointTextWatcher;
	/**
	 * Pause in minutes; it starts at 0 to match the "0 Min" label and is set by the minute dialog
	 * or restored from the stored ViaPoint in onResume.
	 */
	private int intermissionDuration;
	private Button addViaButton;
	/**
	 * Filled by matchTextWithHistory; createSegmentedSuggestList removes from it any entry that
	 * the server response also contains.
	 */
	private ArrayList<Odv> historyMatchedOdvs = new ArrayList<Odv>();
	/**
	 * Reused between searches; it is cloned before being given to the adapter, so clearing it
	 * later does not empty the adapter's list.
	 */
	private ArrayList<Odv> segmentedSuggestList = new ArrayList<Odv>();
	
	private final Runnable odvSuggestRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatches();
		}
	};

	
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(ViaAddingFragment.this);
	
	ListView odvList;
	/**
	 * Set when a stop has been chosen, so that the next text change, caused by writing that stop's
	 * name into the field, is not treated as user typing and does not start a search.
	 */
	boolean isOdvSelected;
	/**
	 * Created in onCreate; collects stop matches between a request and onOdvSuggestFinished.
	 */
	ArrayList<Odv> responseList;
	RelativeLayout defaultPanelLayout;
	RelativeLayout stopSuggestPanel;
	RelativeLayout historyButton;
	RelativeLayout favouritesButton;
	WhiteBackgroundButton intermissionButton;
	private View selectedTab;
	
	protected void addViaButtonIsClicked() {
        // Does nothing until a stop is chosen; the stored ViaPoint is what onResume and onPause
        // later read back.
        if (point != null) {
            ViaPoint via = new ViaPoint(point, intermissionDuration);
            GlobalDataManager.getInstance().saveGlobalValue("Via", via);
            ProfileManager.getInstance(getActivity()).updateLastOdv ( point );
            mainActivity.openMainFragmentInStack();
        }
		
	}

	protected void favouriteTabClicked() {
		super.favouriteTabClicked();
		
		// Returns early when favourites is already the active tab; otherwise the selection marker
		// moves from the old tab to this one.
		if ( ((RelativeLayout)selectedTab.getParent()) == favouritesButton ) {
			return;
		}
		
		selectedTab.setVisibility(View.INVISIBLE);
		selectedTab = favouritesButton.findViewById(R.id.button_tab_selection_selected);
		selectedTab.setVisibility(View.VISIBLE);
	}
	
	protected void historyFavouriteOdvClicked(View view) {
		super.historyFavouriteOdvClicked(view);
		Odv historicOdv = null;
		// An Odv can come from an OdvView or from a row whose tag is a favourites view holder; any
		// other view is ignored.
		if ( view instanceof OdvView ) {
			OdvView odvView = (OdvView)view;
			historicOdv = odvView.getOdv();
		} else if ( view.getTag() != null && view.getTag() instanceof FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder ) {
			historicOdv = ( (FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder) view.getTag() ).odv;
		}
		
		if ( historicOdv != null ) {
			// isOdvSelected must be true before switchToDefaultLayoutMode writes the name into the
			// field, or the text watcher would start a new search.
			this.point = historicOdv;
			isOdvSelected = true;
			ProfileManager.getInstance(getActivity()).updateLastOdv ( historicOdv );
			switchToDefaultLayoutMode();
		}
	}
	
	protected void historyTabClicked() {
		super.historyTabClicked();
		if ( ((RelativeLayout)selectedTab.getParent()) == historyButton ) {
			return;
		}
		selectedTab.setVisibility(View.INVISIBLE);
		selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
		selectedTab.setVisibility(View.VISIBLE);
		
	}
	
	private void initLayout(View rootView) {
		odvList = (ListView)rootView.findViewById(R.id.via_adding_stoprequest_list);
		this.odvSuggestListAdapter = new SJPOdvListAdapter(getActivity().getApplicationContext(), 0);
		odvSuggestListAdapter.setViewOnClickListener(this);
		defaultPanelLayout = (RelativeLayout)rootView.findViewById(R.id.via_adding_default_panel);
		stopSuggestPanel = (RelativeLayout)rootView.findViewById(R.id.via_adding_stoprequest_result_panel);
		
        Drawable drawable = getResources().getDrawable ( R.drawable.icon_more );
        // Both bounds use the intrinsic width, so the icon is drawn as a square.
        drawable.setBounds ( 0, 0, drawable.getIntrinsicWidth (), drawable.getIntrinsicWidth () );

		// "more" icon on the right side of the input field
		textView = (JourneyPlannerEditText) rootView.findViewById(R.id.via_adding_via_textview);
		textView.setCompoundDrawables(null, null,  drawable, null);
		
		/* INTERMISSION */
		intermissionButton = (WhiteBackgroundButton)rootView.findViewById(R.id.via_adding_intermission);
		((TextView)intermissionButton.findViewById(R.id.button_white_background_bold_title)).setText(R.string.intermission);
		((TextView)intermissionButton.findViewById(R.id.button_white_background_light_right_text)).setText("0 Min");
		intermissionButton.setOnClickListener ( new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				MinuteSelectionDialog intermissingDialog = new MinuteSelectionDialog();
				intermissingDialog.listener = ViaAddingFragment.this;
				// The dialog preselects the current duration as a string; the chosen value comes
				// back through pauseDialogDoneButtonClicked.
				intermissingDialog.selectedIntermission = intermissionDuration + "";
				intermissingDialog.show ( getFragmentManager(), TAG_PAUSE_DIALOG );
				
			}
			
		});
		
		/* HISTORY BUTTON */
		historyButton= (RelativeLayout)rootView.findViewById(R.id.via_adding_history_button);
		TextView historyTitle = (TextView)historyButton.findViewById(R.id.button_tab_selection_title);
		historyTitle.setText ( R.string.history_capital );
		historyButton.setOnClickListener( new  View.OnClickListener () {
			@Override
			public void onClick(View v) {
				historyTabClicked();
				
			}});
		
		// history tab is selected initially
		selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
		selectedTab.setVisibility(View.VISIBLE);
		
		/* FAVOURITES BUTTON */
		favouritesButton= (RelativeLayout)rootView.findViewById(R.id.via_adding_favourites_button);
		TextView favouritesTitle = (TextView)favouritesButton.findViewById(R.id.button_tab_selection_title);
		favouritesTitle.setText(R.string.favourites_capital);
		favouritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favouriteTabClicked();
			}
		});
		
		
		viaPointTextWatcher = new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// remove previous odvSuggestRunnable from handler queue
				odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
				// Matches collected for the previous text are dropped before the new search.
				responseList.clear();
				if (textView.getText().length() > 0) {
					
					if (!isOdvSelected) {
						matchTextWithHistory();
						switchToInputSuggestionListMode();
						// Example: typing three letters quickly cancels two pending runnables, so
						// one request is sent 500 ms after the last key.
						odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
					} else {
						// The change came from filling in a chosen stop; the flag is reset so the
						// user's next edit searches again.
						isOdvSelected = false;
					}
					

				} else {

					if (textView.getText().length() <= 0) {
						isOdvSelected = false;
						// An emptied field drops the selection and the stored "Via" value and
						// shows the default panel again.
						switchToDefaultLayoutMode();
						point = null;
						GlobalDataManager.getInstance().removeGlobalValue("Via");
						textView.requestFocus();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		};
		
		addViaButton = (Button)rootView.findViewById(R.id.via_adding_add_button);
		addViaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addViaButtonIsClicked();
			}
		});
		
		setUpHistoryOdvList(rootView,R.id.via_adding_favourites_list_view);
	
		// refreshHeader fills the field without firing the watcher; focus and select-all make the
		// first keystroke replace the text.
		refreshHeader();
		textView.requestFocus();
		textView.selectAll();
		openSoftKeyboard(textView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((StuttgartJourneyPlannerMainActivity) activity)
				.onSectionAttached(0);
	}

	public void onClick(View v) {
		// Receives clicks from the suggestion list adapter; only OdvView rows choose a stop.
		if(v instanceof OdvView) {
			Odv suggestedOdv = ((OdvView) v).getOdv();
			submitOdv(suggestedOdv);
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView, because the text watcher and the suggest callbacks
		// use it.
		responseList = new ArrayList<Odv>();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fragment_via_adding, container,
				false);
		initLayout(rootView);
		
		((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.ueber);
		
		return rootView;
	}

	@Override
	public void onOdvSuggestError(String odvName, String errorId) {
		// The error id is compared with localized headers; an error id matching neither header
		// shows no dialog.
		if (I18n.get("Error_NoConnectionToServer.Header").equalsIgnoreCase( errorId )) {      
			showServerErrorDialog ( 0, "ERROR_NO_NETWORK", getResources ().getString ( R.string.no_connection ) );
        } else if ( I18n.get("Error_Http4xx.Header").equalsIgnoreCase ( errorId ) ) {
            showServerErrorDialog ( 0, "ERROR_SERVER", getResources ().getString ( R.string.error_message_for_server ) );
        }
	}

	@Override
	public void onOdvSuggestFinished() {
		Activity activity = getActivity();
		// The callback can arrive when the fragment is no longer attached to an activity; then the
		// result is discarded.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An empty response leaves the history-only list from matchTextWithHistory on
				// screen.
				if(isAdded() && responseList != null && responseList.size() != 0 )
				{
					createSegmentedSuggestList();
					odvSuggestListAdapter.clear();
					odvSuggestListAdapter.setOdvList((List<Odv>)segmentedSuggestList.clone());
					odvSuggestListAdapter.notifyDataSetChanged();
					
					// Cleared after use so the next search starts from an empty list.
					responseList.clear();
				}
			}
		});
		
	}

	@Override
	public void onOdvSuggestNewMatch(String matchStr, Odv match) {
		Log.e("KA", "newMatch");
		 // Only plain stops are kept; other match types are not offered as via points.
		 if(match.getType().equals (Odv.TYPE_ODV_STOP))
		 {
			 responseList.add(match);
		 }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	
	public void onPause() {
		super.onPause();
		ViaPoint globalDataVia = (ViaPoint)GlobalDataManager.getInstance().getGlobalValue("Via");
		// A stop picked but not confirmed with the add button is replaced by the stored value, so
		// only an added via point survives the pause.
		point = (globalDataVia == null) ? null : globalDataVia.getPoint();
		closeSoftKeyboard();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StateManager.getInstance().changeToState(
				"ViaAddingFragment");
		ViaPoint globalDataVia = (ViaPoint)GlobalDataManager.getInstance().getGlobalValue("Via");
		point = (globalDataVia == null) ? null : globalDataVia.getPoint();
		if (point != null) {
			// isOdvSelected is set before setText so the watcher does not treat the restored name
			// as typing.
			isOdvSelected = true;
			textView.setText(point.getFullName());
			intermissionDuration = globalDataVia.getInterchangeDuration();
			((TextView)intermissionButton.findViewById(R.id.button_white_background_light_right_text)).setText(globalDataVia.getInterchangeDuration()  + " min");
		}
		
		textView.requestFocus();
		textView.selectAll();
		openSoftKeyboard(textView);
	}

	@Override
	public void pauseDialogDoneButtonClicked(String minute) {
		// Integer.valueOf throws NumberFormatException if the dialog returns a non-numeric string.
		intermissionDuration = Integer.valueOf(minute);
		((TextView)intermissionButton.findViewById(R.id.button_white_background_light_right_text)).setText( minute + " min");
	}
	
	protected void refreshHeader() {
		// The watcher is detached while the text is set, so this programmatic change starts no
		// search and does not clear the selection.
		textView.removeTextChangedListener(viaPointTextWatcher);
        if ( point != null ) {
            textView.setText (point.getFullName () );
            
        } else {
        	textView.setText ("");
        }
        
        textView.addTextChangedListener(viaPointTextWatcher);
	}

	public void requestPossibleMatches() {
		/* get text from the via input field */
		String searchText = textView.getText().toString();

		// Results arrive asynchronously through onOdvSuggestNewMatch, then onOdvSuggestFinished.
		odvSuggest.requestMatches(searchText);
	}
	
	protected void submitOdv ( Odv odv ) {
        point = odv;
        isOdvSelected = true;
        switchToDefaultLayoutMode ();
    }

	protected void switchToDefaultLayoutMode() {
		StateManager.getInstance().changeToState(STATE_SHOW_LAST_FAVOURITE_ODVS);

        // The field's text is set only when a stop has been chosen, and reloadOdvList refreshes
        // the history or favourites list below it.
        closeSoftKeyboard ();

        defaultPanelLayout.setVisibility(View.VISIBLE);
        stopSuggestPanel.setVisibility(View.GONE);
        
        if ( point != null && isOdvSelected ) {
            textView.setText ( point.getFullName() );
            
        }
        reloadOdvList ();
	}

	protected void switchToInputSuggestionListMode() {
		StateManager.getInstance().changeToState(STATE_POINT_INPUT);
        
        defaultPanelLayout.setVisibility(View.GONE);
        stopSuggestPanel.setVisibility(View.VISIBLE);
        
        // The suggestion adapter is set again each time this mode is entered.
        odvList.setAdapter ( odvSuggestListAdapter );
	}
	
	protected void createSegmentedSuggestList()
	{
		// Works on a copy so responseList stays intact until onOdvSuggestFinished clears it.
		ArrayList<Odv> tempList = (ArrayList<Odv>)responseList.clone();
		// drop history matches that are also contained in the server response
		Iterator<Odv> histIterator = historyMatchedOdvs.iterator();
		while (histIterator.hasNext()) {
			Odv histElem = histIterator.next();
			for(int j = 0; j < tempList.size(); j++)
			{
				Odv tempElem = tempList.get(j);
				if (histElem.equals(tempElem))
				{
					histIterator.remove();
					break;
				}
			}
		}
			// Requires a non-empty response, which the caller checks. Example: response [A, B, C]
			// and history [B, D] give A, separator, D, separator, B, C; with no remaining history
			// only one separator follows A.
			Odv bestMatch = tempList.remove(0);
			segmentedSuggestList.clear();
			segmentedSuggestList.add(bestMatch);
			Odv sectionSeperator1= new Odv();
			sectionSeperator1.addTag("SECTION");
			segmentedSuggestList.add(sectionSeperator1);
			if(historyMatchedOdvs.size() > 0)
			{
				segmentedSuggestList.addAll(historyMatchedOdvs);
				Odv sectionSeperator2= new Odv();
				sectionSeperator2.addTag("SECTION");
				segmentedSuggestList.add(sectionSeperator2);
			}

			segmentedSuggestList.addAll(tempList);

	}
	
	public void matchTextWithHistory() {
		// Matching is a case-insensitive prefix test against the name without platform or the
		// place name.
		String givenInput = textView.getText().toString().toLowerCase();

		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
		historyMatchedOdvs.clear();
		
		for (Odv historyOdv : lastOdvs) {
			if (historyOdv.getNameWithoutPlatform().toLowerCase().startsWith(
					givenInput) ||historyOdv.getPlaceName().toLowerCase().startsWith(
							givenInput)) {
				
				// remove maybe unwanted point type
				if (pointType.equals("Departure")) {
					if (Odv.TYPE_ODV_STOP.equalsIgnoreCase(historyOdv.getType())
							|| Odv.TYPE_ODV_ANY_STOP.equalsIgnoreCase(historyOdv.getType())) {
						historyMatchedOdvs.add(historyOdv);
						

					}
				} else if (!pointType.equals("Departure")) {
					historyMatchedOdvs.add(historyOdv);
					 
				}
			}
		}
		
		Collections.sort(historyMatchedOdvs, new HistoryMatchedListComparator());

		// History hits are shown at once, before the server answers.
		this.odvSuggestListAdapter.clear();
		this.odvSuggestListAdapter.setOdvList((List<Odv>)historyMatchedOdvs.clone());
		odvSuggestListAdapter.notifyDataSetChanged();
		/* clear responseList */
		responseList.clear();
		odvList.setVisibility(View.VISIBLE);
	}

}
