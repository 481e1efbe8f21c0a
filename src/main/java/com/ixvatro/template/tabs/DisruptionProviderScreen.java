/*
 * Tab screen that lists transit providers with current disruption notes and keeps a badge counting
 * disruptions on the user's favorite lines. The host tab activity calls onCreateAsTab, which
 * builds the list and two action buttons. onResume places the buttons in the host's action bar and
 * subscribes to MainLoop heartbeats, and onPause unsubscribes. Each heartbeat compares
 * lastDisruptionUpdate with the global note timestamp; when newer data exists, it rebuilds the
 * provider list from GlobalDataManager and recounts the badge. A progress dialog covers the wait
 * for the first data and for refreshes, and an error hint replaces the list when nothing is found.
 */
package com.ixvatro.template.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.efa.ui.views.disruption.ProviderListAdapter;
import com.ixvatro.template.CreateDisruptionReport;

import java.util.ArrayList;
import java.util.List;

public class DisruptionProviderScreen extends TabableActivity implements
		MainLoop.HeartbeatListener, View.OnClickListener {

	private static final String STATE_DISRUPTION_PROVIDERS = "Disruptions.Providers";

	private final String state = null;
	private LinearLayout rootView;

	private ProviderListAdapter providerAdapter;
	private ListView providerList;
	private TextView hintView;

	protected ProgressDialog progressDialog;

	protected String filterText = "";

	/**
	 * Host tab activity, supplied by onCreateAsTab. Nearly every method uses it, so none of them
	 * may run before that call.
	 */
	private Activity mainActivity;

	private ImageButton disruptionRefresh, createDisruptionMessage;

	/**
	 * Badge to update. It stays null until setNumberOfDisruptions is called, and until then
	 * heartbeats skip the recount.
	 */
	private NotificationButton numberOfDisruptionsNotification;

	private void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) mainActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

	}

	/**
	 * Builds the hint view, the provider list and the refresh and create buttons. Only the list is
	 * added to the root view here; the buttons go to the action bar in onResume, and the hint is
	 * shown by showHint.
	 */
	protected void createLayout() {
		hintView = new TextView(mainActivity.getApplicationContext());

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(params);
		hintView.setTextAppearance(mainActivity.getApplicationContext(),
				R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);

		providerAdapter = new ProviderListAdapter(mainActivity
				.getApplicationContext(), R.style.EfaView);
		providerAdapter.setViewOnClickListener(this);

		providerList = new ListView(mainActivity.getApplicationContext());
		providerList.setCacheColorHint(Color.TRANSPARENT);

		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		providerList.setLayoutParams(params);
		providerList.setVisibility(ListView.VISIBLE);
		providerList.setAdapter(providerAdapter);
		rootView.addView(providerList);

		disruptionRefresh = new ImageButton(mainActivity
				.getApplicationContext());
		disruptionRefresh.setImageResource(R.drawable.refresh);
		disruptionRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefreshClicked(v);
			}
		});

		providerList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard while the user drags the list. Returning false leaves the
				// event to the list, so scrolling still works.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					closeSoftKeyboard();

				return false;
			}
		});

		createDisruptionMessage = new ImageButton(mainActivity
				.getApplicationContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCreateDisruptionMessageClicked();

			}
		});
	}

	protected void hideProgressDialog() {
		// Posted to the UI thread so heartbeat and refresh code can call it from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();

			}
		});
	}

	/**
	 * Each favorite entry is a comma-separated record whose first field must equal the line name
	 * exactly. For example, the entry "12,x" matches a line named "12" but not one named "120".
	 */
	public boolean isFavorite(Line line, String[] lines) {

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].split(",")[0].equals(line.getName())) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Only the line name is lowercased, so filter entries must already be lowercase. A line
	 * matches when its name contains any entry as a substring.
	 */
	public boolean matchesFilter(Line line, String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			if (line.getName().toLowerCase().contains(lines[i]))
				return true;

		}

		return false;
	}

	protected boolean noteMatchesCurrentFilter(Note note) {
		// Lowercases the filter, turns commas and semicolons into spaces and splits on runs of
		// spaces, so "U1, bus" becomes ["u1", "bus"]. An empty filter yields one empty token,
		// which every string contains, so then every note matches.
		String[] split = filterText.toLowerCase().replace(',', ' ')
				.replace(';', ' ').replace("  ", " ").trim().split(" +");

		String noteHeader = note.getHeader().toLowerCase();
		String lineStr = "";

		List<Line> lines = note.getConcernedLines();

		for (Line line : lines) {
			if (line.getName() == null)
				continue;

			// A token matches when it is a substring of the header or of any concerned line's
			// name; lines without a name are skipped.
			lineStr += line.getName().toLowerCase() + " ";
		}

		for (int i = 0; i < split.length; i++) {
			boolean matches = noteHeader.contains(split[i])
					|| lineStr.contains(split[i]);

			if (matches)
				return true;

		}

		return false;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ProviderDisruptionView) {
			ProviderDisruptionView pdView = (ProviderDisruptionView) v;

			Provider provider = pdView.getProvider();
			// The chosen provider reaches the next screen through the global value store under
			// "SelectedProvider", not as an intent extra.
			GlobalDataManager.getInstance().saveGlobalValue("SelectedProvider",
					provider);

			final Intent newIntent = new Intent(mainActivity
					.getApplicationContext(), DisruptionScreen2.class);
			mainActivity.startActivity(newIntent);

		}

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup viewGroup,
			Bundle savedInstanceState) {

		// The view group is cast directly, so it must be a LinearLayout. This call must come
		// before any callback that uses the host or the root view.
		this.mainActivity = mainActivity;
		rootView = (LinearLayout) viewGroup;
		rootView.setOrientation(LinearLayout.VERTICAL);

		createLayout();

	}

	protected void onCreateDisruptionMessageClicked() {
		Intent intent = new Intent(mainActivity.getApplicationContext(),
				CreateDisruptionReport.class);
		mainActivity.startActivity(intent);

	}

	@Override
	public void onHeartbeat(long counter) {
		// A note timestamp of -1 is ignored; otherwise, data newer than the last handled update
		// triggers a rebuild. The timestamp is stored before the rebuild, so the same update is
		// handled only once. The badge recount is posted to the UI thread, like the list rebuild.
		if (lastDisruptionUpdate < GlobalDataManager.getInstance()
				.getLastNoteUpdateTimestamp()
				&& GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() != -1) {
			hideProgressDialog();
			lastDisruptionUpdate = GlobalDataManager.getInstance()
					.getLastNoteUpdateTimestamp();
			updateNotesFromGlobal();

			if (providerAdapter != null && numberOfDisruptionsNotification != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateDisruptionNotification();
					}
				});

			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MainLoop.getInstance().removeListener(this);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Removes every menu item with an id from 0 to 100 before each display. Returning true
		// keeps the menu shown with whatever remains.
		for (int i = 100; i >= 0; i--)
			menu.removeItem(i);

		return true;
	}

	public void onRefreshClicked(View v) {
		// Setting lastDisruptionUpdate to the click time means only a note update stamped later
		// than the click passes the heartbeat check.
		lastDisruptionUpdate = System.currentTimeMillis();
		GlobalDataManager.getInstance().refreshNotes();
		showProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the action bar and re-adding the buttons on each resume avoids duplicates. The
		// create button appears only when a disruption community base URL is configured.
		StateManager.getInstance().changeToState(STATE_DISRUPTION_PROVIDERS);

		if (mainActivity instanceof MdvTabActivity) {
			((MdvTabActivity) mainActivity).getActionBarController().clear();

			if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null) {
				((MdvTabActivity) mainActivity).getActionBarController()
						.addAction(createDisruptionMessage);
			}

			((MdvTabActivity) mainActivity).getActionBarController().addAction(
					disruptionRefresh);

		}

		// -1 means no data has been handled yet, so the dialog covers the first load until a
		// heartbeat sees data.
		if (lastDisruptionUpdate == -1)
			showProgressDialog();

		MainLoop.getInstance().addListener(this);
	}

	public void setNumberOfDisruptions(NotificationButton noficationView) {
		this.numberOfDisruptionsNotification = noficationView;
	}

	protected void showHint(final String hint) {
		hideProgressDialog();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Replaces the list with an error image and the hint; updateNotesFromGlobal puts
				// the list back on the next rebuild.
				rootView.removeAllViews();

				ImageView errorImg = new ImageView(mainActivity
						.getApplicationContext());
				errorImg.setImageResource(R.drawable.error_notify);
				rootView.addView(errorImg);

				hintView.setText(hint);
				rootView.addView(hintView);
				rootView.requestLayout();
			}
		});
	}

	protected void showProgressDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Any previous dialog is dismissed first, so progressDialog only ever holds one
				// dialog.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = new ProgressDialog(mainActivity);
				progressDialog
						.setMessage(ContextProvider
								.getInstance()
								.getResources()
								.getString(
										com.ixvatro.common.R.string.please_wait_with_dots));
				progressDialog.show();
			}
		});
	}

	protected void updateDisruptionNotification() {
		String favoriteLines = ProfileManager.getInstance().getAppPreference(
				"FavoriteLines");

		String[] lines = new String[0];

		if (favoriteLines != null && favoriteLines.length() > 0) {
			// Favorites are stored as one preference string, with entries separated by ';' and
			// each entry checked by isFavorite.
			lines = favoriteLines.split(";");
		}

		ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();

		int count = 0;
		ArrayList<String> uNames = new ArrayList<String>();

		for (Note note : notes) {
			// Names are deduplicated per note only, so a favorite line counts once for each note
			// that concerns it. For example, favorite "12" in two notes, one of which lists it
			// twice, gives 2. Reports are then counted the same way on top.
			uNames.clear();
			List<Line> pLines = note.getConcernedLines();

			for (Line line : pLines) {
				if (!uNames.contains(line.getName()) && isFavorite(line, lines)) {
					uNames.add(line.getName());
					count++;

				}

			}

		}

		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager
				.getInstance().getGlobalValue("Reports");
		if (reports != null) {

			for (Report report : reports) {
				uNames.clear();
				List<Line> reportLines = report.getReferencedLines();

				for (Line line : reportLines) {
					if (!uNames.contains(line.getName())
							&& isFavorite(line, lines)) {
						uNames.add(line.getName());
						count++;

					}

				}
			}

		}

		if (numberOfDisruptionsNotification != null) {
			// The badge shows the count, or empty text when the count is zero or the config hides
			// the icon. postInvalidate allows the redraw request from any thread.
			if (count > 0 && !AppConfig.getInstance().Disruptions_HideNotificationIcon)
				numberOfDisruptionsNotification.setNotificationText(count + "");
			else
				numberOfDisruptionsNotification.setNotificationText("");
			numberOfDisruptionsNotification.postInvalidate();
		}

	}

	/**
	 * Timestamp of the last note update handled, or -1 before any; onRefreshClicked also sets it
	 * to the click time.
	 */
	private long lastDisruptionUpdate = -1;

	protected void updateNotesFromGlobal() {
		if (providerAdapter == null)
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("DisruptionProviderScreen", "Updating notes...");
				ArrayList<Note> notes = GlobalDataManager.getInstance()
						.getNotes();
				ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager
						.getInstance().getGlobalValue("Reports");

				// The list is re-added after removeAllViews because showHint may have replaced it
				// with the error view.
				rootView.removeAllViews();

				rootView.addView(providerList);

				providerAdapter.clear();

				// Reports only decide whether the hint appears. Providers come from notes alone,
				// so reports without notes leave an empty list.
				if (notes.size() == 0
						&& (reports == null || reports.size() == 0)) {
					showHint(ContextProvider
							.getInstance()
							.getResources()
							.getString(
									com.ixvatro.common.R.string.error_no_disruptions_found));
				} else {

					hideProgressDialog();

					ArrayList<String> providersList = new ArrayList<String>();

					// Adds one Provider per distinct provider name, in order of first appearance;
					// notes from A, B, A give entries A and B.
					for (Note note : notes) {
						if (!providersList.contains(note.getProvider())) {
							providerAdapter.add(new Provider(note
									.getProvider()));
							providersList.add(note.getProvider());

						}

					}

				}

				providerList.requestLayout();
				rootView.requestLayout();
				Log.d("DisruptionProviderScreen", "Notes updated.");
			}
		});
	}
}
