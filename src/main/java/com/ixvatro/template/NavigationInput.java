package com.ixvatro.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

/**
 * Destination input screen with two list modes: ODV Suggest matches while typing
 * (STATE_POINT_INPUT) and pinned favorites plus recently used ODVs (STATE_LAST_ODVS). The state
 * field decides how typing and the editor action behave.
 */
public class NavigationInput extends Activity implements View.OnClickListener, OdvView.ToggleFavoriteListener, OdvSuggestHelper.OdvSuggestListener {
	
	protected static final String STATE_POINT_INPUT 	= "Navigation.Input.Text";     
	public static final String STATE_LAST_ODVS 			= "Navigation.Input";
	
	// Queue ODV Suggest requests so that search is triggered only 500ms after the last keystroke 
	protected Handler odvSuggestHandler = new Handler();
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
	private final Runnable odvSuggestRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatches();
		}
	};

	/**
	 * Cleared before each request and set by the first match. An error or a finished search
	 * without a match shows a hint only while this is still false.
	 */
	private boolean odvSuggestFoundMatch;
	
	// GUI elements
	private LinearLayout rootView;
	private ListView odvList;
	private ImageButton dummyView;
	private LinearLayout contentList;
	private TextView hintView;
	
	/**
	 * Only the two switch methods set this, and onResume calls one of them. The text watcher and
	 * editor action dereference it, so they rely on a mode having been entered first.
	 */
	private String state;

	// Animations
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	
	private ExtendedEditText destinationInput;
	private TextWatcher destinationTextWatcher;
	
	// Adapter to display ODV Suggest results
	private OdvListAdapter odvSuggestListAdapter;
	// Adapter to list favorite and recently used objects
	private FavoriteOdvListAdapter profileOdvListAdapter; 
	// Placeholder ODV shown while ODV Suggest search is running
	private FavoriteOdv pleaseWaitOdv;
	
	private ActionBarController actionBarController;
	
	// Hide soft keyboard (on-screen)
	private void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        
        destinationInput.setActionShown(true);
        destinationInput.postInvalidate();
	}
	
	// Initialize animations for upward and downward moving list items
	protected void initAnimations() {
		// Create upward/downward animations (available with toggle event handler)
		Animation upAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -75);
		upAnimation.setDuration(300);
		upAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				// Repopulation of the list has to be delayed to prevent garbage items on screen
				reloadOdvList();
			}
		});
		
		Animation downAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 75);
		downAnimation.setDuration(300);
		downAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				// Repopulation of the list has to be delayed to prevent garbage items on screen
				reloadOdvList();
			}
		});
		
		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(300);

		// Create animation sets from them
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(upAnimation);
		upAnim.addAnimation(fadeOutAnimation);
		
		downAnim = new AnimationSet(false);
		downAnim.addAnimation(downAnimation);
		// The same fade-out instance is shared by both sets.
		downAnim.addAnimation(fadeOutAnimation);
	}
	
	/**
	 * Handler for OdvList
	 */
	@Override
	public void onClick(View view) {
		if(view instanceof OdvView) {
			OdvView odvView = (OdvView)view;			
			
			submitOdv(odvView.getOdv());
		}
	}
	
	@Override 
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		I18n.setLanguage(getResources().getString(R.string.client_language));
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation_input);
		
		this.rootView = (LinearLayout)findViewById(R.id.root_view);
		this.destinationInput = (ExtendedEditText)findViewById(R.id.navigation_destination_input);
		this.dummyView = (ImageButton)findViewById(R.id.dummy_view);
		this.contentList = (LinearLayout) findViewById(R.id.content_list);

		setupInput();
		
		// Hint view
		hintView = new TextView(getApplicationContext());
		hintView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		hintView.setTextAppearance(getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);

		// Initialize the "please wait" ODV
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(getApplicationContext().getString(R.string.looking_for_matches));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getApplicationContext(), "please_wait_24"));
		
		// Initialize empty ODV list view
		odvList = new ListView(getApplicationContext());
		odvList.setCacheColorHint(Color.TRANSPARENT);
		odvList.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		odvList.setPadding(10, 10, 10, 10);
		odvList.setVisibility(View.VISIBLE);	
		
		// Initialize adapter for ODV Suggest list
		odvSuggestListAdapter = new OdvListAdapter(getApplicationContext());
		odvSuggestListAdapter.setViewOnClickListener(this);

		// Initialize favorites list adapter
		profileOdvListAdapter = new FavoriteOdvListAdapter(getApplicationContext());
		profileOdvListAdapter.setViewOnClickListener(this);
		profileOdvListAdapter.setToggleFavoriteListener(this);
		
		// Initialize animations
		initAnimations();
		
		odvList.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Scrolling the list hides the keyboard; returning false lets the list still
				// scroll.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					closeSoftKeyboard();
				}
				
				return false;
			}
		});
		
		// ActionBar
		View root = findViewById(R.id.root_view);
		actionBarController = new ActionBarController(root, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		actionBarController.setDefaultText("");
	}


	@Override
	public void onOdvSuggestError(String input, String error) {
		if (!this.odvSuggestFoundMatch)
			showHint(I18n.get(error));
	}

	@Override
	public void onOdvSuggestFinished() {
		// The no-match hint and the state re-entry apply only to states starting with this prefix.
		if (state.startsWith("Navigation.Input")) {
			if (!this.odvSuggestFoundMatch)
			{
				// No matches have been found so far. Show a message.
				showHint(I18n.get("Error_NoOdvsFound"));
				
				// Re-enter state to trigger update of pane buttons
				StateManager.getInstance().changeToState(this.state);
			}
		}
	}

	// Find ODVs in response from ODV suggest service
	@Override
	public void onOdvSuggestNewMatch(String input, Odv element) {
		// Set on the calling thread before posting to the UI thread, so an error reported after a
		// match never replaces the list with a hint.
		this.odvSuggestFoundMatch = true;
		
		// Insert in UI thread to prevent exception
		final Odv odv = element;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The placeholder is removed on every match; once it is gone, this has nothing to
				// remove.
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				
				contentList.removeView(hintView);
				odvSuggestListAdapter.add(odv);
			}
		});		
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}

		return false;
	}
	
	@Override 
	public void onPause() {
		super.onPause();
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Remove all existing options first
	    for (int i = 0; i < 100; i++) menu.removeItem(i);
	    
	    return true;
	}
	
	@Override public void onResume() {
		super.onResume();
		
		actionBarController.clear();
		
		switchToLastOdvsDisplayMode();
	}
	
	@Override
	public void onStateToggled(OdvView view, boolean newState) {
		// Persist new state if pinned (delete if un-pinned)
		if (view != null && view.getOdv() != null && view.getOdv() instanceof FavoriteOdv) {
			final FavoriteOdv odv = (FavoriteOdv)view.getOdv();			
			
			// True unpins: the ODV leaves the profile's favorites and slides down. False pins it
			// and slides it up. Either animation reloads the list when it ends.
			if (newState == true) {
				ProfileManager.getInstance().removeFavoriteOdv(odv);
				odv.setPinned(false);
				view.startAnimation(downAnim);				
			}
			else {
				ProfileManager.getInstance().updateFavoriteOdv(odv, odv.getFullName());
				odv.setPinned(true);
				view.startAnimation(upAnim);
			}
		}
	}

	protected void reloadOdvList() {
		// Get last used and favorite ODVs from profile
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getApplicationContext()).getLastOdvs();
		
		reloadOdvList(ProfileManager.getInstance(getApplicationContext()).getFavoriteOdvs(), lastOdvs);
	}
	
	protected void reloadOdvList(ArrayList<FavoriteOdv> favoriteOdvs, ArrayList<Odv> lastOdvs) {
		profileOdvListAdapter.clear();
		
		// Reload all pinned ODVs
		for (FavoriteOdv odv : favoriteOdvs) {
			FavoriteOdv dto = new FavoriteOdv(odv);
			dto.setPinned(true);
			profileOdvListAdapter.add(dto);
		}

		for (Odv odv : lastOdvs) {
			if (ProfileManager.getInstance().isFavoriteOdv(odv) == false)
				profileOdvListAdapter.add(new FavoriteOdv(odv));
		}
		
		this.odvList.requestLayout();
		this.contentList.requestLayout();
	}
	
	public void requestPossibleMatches() {
		// Clear list, add "please wait" placeholder
		this.odvSuggestListAdapter.clear();
		this.odvSuggestListAdapter.add(pleaseWaitOdv);
		
		// Remove hint view and icon, restore list view
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentList.removeAllViews();
				contentList.addView(odvList);
				contentList.requestLayout();
			}
		});
		
		String input = destinationInput.getText().toString();
		
		// Reset flag
		this.odvSuggestFoundMatch = false;
		
		this.odvSuggest.requestMatches(input);
	}

	protected void setupInput() {
		// Drops the watcher from an earlier call so that calling setupInput again does not run two
		// watchers.
		destinationInput.removeTextChangedListener(this.destinationTextWatcher);
		
		// Prepare ODV suggest search when the input field is touched
		this.destinationInput.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Route to beforeTouchEvent of ExtendedEditText:
					if (destinationInput.beforeTouchEvent(event) == true)
						return false;
					
					// Prepare ODV suggest service
					odvSuggest.prepareForSearch();
				}
				return false;
			}
		});
		this.destinationTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke cancels the pending search and schedules a new one, so typing
				// three characters 200 ms apart sends a single request 500 ms after the third.
				odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
				
				// Restore input view
				if (!state.equals(STATE_POINT_INPUT) && destinationInput.getText().length() > 0)
					switchToInputSuggestionListMode();
				
				if (state.equals(STATE_POINT_INPUT) && destinationInput.getText().length() > 0) {
					// Re-invoke ODV suggest service
					odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
				}
				else if (destinationInput.getText().length() <= 0) {
					// Reset navigation request
					GlobalDataManager.getInstance().removeGlobalValue("Origin");					
					
					// Switch back to last ODVs list (except in landscape orientation)
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
						switchToLastOdvsDisplayMode();
					
					// Request focus on empty text field
					destinationInput.requestFocus();
				}
				
				if (state.equals(STATE_POINT_INPUT)) {
					if (destinationInput.getText().length() <= 0) {}
					else {}
				}
			}
		};
		this.destinationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// Submit the first match, if there is one
	            if (odvSuggestListAdapter.getCount() > 0 && state.equals(STATE_POINT_INPUT))
	            {
					Odv odv = odvSuggestListAdapter.getItem(0);
					
					// If still working, wait
					if (odv == pleaseWaitOdv)
						return true;
					
					submitOdv(odv);
	            }
	            else
	            	switchToLastOdvsDisplayMode();
	            
	            // Every branch returns true, so the keyboard action is always consumed here.
	            return true;
	        }
	    });
		
		this.destinationInput.addTextChangedListener(destinationTextWatcher);
	}
	
	// Show a hint message
	protected void showHint(final String text) {
		// Insert in UI thread to prevent exception
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The hint replaces everything in the content area, including the ODV list.
				contentList.removeAllViews();
				
				ImageView icon = new ImageView(getApplicationContext());
				icon.setImageResource(R.drawable.error_notify);
				contentList.addView(icon);
								
				hintView.setText(text);
				contentList.addView(hintView);
				contentList.requestLayout();
			}
		});
	}
	
	// Submit ODV as destination
	protected void submitOdv(Odv odv) {
		// Update destination
		GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
		
		if (odv.hasValidCoordinates() == false) {
		}
	}
	
	// Switch to list mode (show ODV suggest matches)
	protected void switchToInputSuggestionListMode() {
		contentList.removeAllViews();
		contentList.addView(odvList);
		odvList.setVisibility(View.VISIBLE);
		odvList.setAdapter(odvSuggestListAdapter);
		
		this.state = STATE_POINT_INPUT;
		StateManager.getInstance().changeToState(this.state);
	}

	// Switch to last odvs display mode (default)
	protected void switchToLastOdvsDisplayMode() {		
		odvList.setAdapter(profileOdvListAdapter);
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getApplicationContext()).getLastOdvs();
		
		reloadOdvList(ProfileManager.getInstance(getApplicationContext()).getFavoriteOdvs(), lastOdvs);
		
		// Show list
		contentList.removeAllViews();
		contentList.addView(odvList);
		
		// Request focus (otherwise input field will automatically receive focus, triggering keyboard...)
		dummyView.requestFocusFromTouch();
		
		this.state = STATE_LAST_ODVS;
		StateManager.getInstance().changeToState(this.state);
	}

	@Override
	public void onLongPressed(OdvView view) {

	}
}
