/*
 * Shows the tickets screen, putting either a ticket overview fragment or a ticket/login fragment
 * into the container depending on whether the ticketing library reports a logged-in user. That
 * choice is made on create, on the first resume after opening the profile settings, and whenever
 * an attached TicketsFragment asks for a refresh. After each swap the options menu is invalidated
 * so the profile settings item is shown only to logged-in users.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.MyTicketsOverviewFragment;
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.TicketsFragment;

import de.rendavia.mticket.RenteroLibrary;

public class TicketsActivity extends AppCompatActivity implements TicketsFragment.RefreshScreenListener {

	/**
	 * This is set when the profile settings screen is opened and cleared in the next onResume, so
	 * the screen is rebuilt once on return.
	 */
	private boolean shouldRefreshScreen = false;

	public static Intent getStartIntent(Context context) {
		return new Intent(context, TicketsActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tickets);
		setupViews();
		setScreenBasedOnLoginStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (shouldRefreshScreen) {
			setScreenBasedOnLoginStatus();
			shouldRefreshScreen = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_profile, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem profileSettingsItem = menu.findItem(R.id.profile_settings);

		// This runs again after every invalidateOptionsMenu call, so the item's visibility follows
		// the current login state.
		if (RenteroLibrary.isUserLoggedIn(this)) {
			profileSettingsItem.setVisible(true);
		} else {
			profileSettingsItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.profile_settings) {
			RenteroLibrary.showInfoScreen(this, true);
			shouldRefreshScreen = true;
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Registering here means every TicketsFragment, including ones re-created by the system,
		// can ask the activity to re-check the login state.
		if (fragment instanceof TicketsFragment) {
			((TicketsFragment) fragment).setOnRefreshScreenListener(this);
		}

		super.onAttachFragment(fragment);
	}

	@Override
	public void onRefreshScreen() {
		setScreenBasedOnLoginStatus();
	}

	private void setupViews() {
		// The layout must contain this toolbar, otherwise the calls below throw
		// NullPointerException.
		Toolbar toolbar = findViewById(R.id.login_toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
		toolbar.setTitle(R.string.toolbar_login_tickets_title);

		setSupportActionBar(toolbar);
	}

	/**
	 * replace keeps at most one fragment in the container, and each call creates a fresh fragment
	 * instance.
	 */
	private void setScreenBasedOnLoginStatus() {
		if (RenteroLibrary.isUserLoggedIn(this)) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, MyTicketsOverviewFragment.newInstance())
					.commit();
		} else {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, TicketsFragment.newInstance())
					.commit();
		}
		invalidateOptionsMenu();
	}
}
