/*
 * Hosts the stop-picking screens as a stack of fragments and hands the chosen stop back through
 * RenteroLibrary. Each added fragment gets a random UUID tag pushed onto backStack. Back
 * navigation pops tags, removes the matching fragments and reattaches the new top through
 * showFragment. showFragment also tracks currentFragment, so back presses reach that fragment
 * first. onCreate turns an incoming location extra into an Odv stored globally under STOP_FOR_EOS,
 * and onDestroy removes it again, while returnResult wraps the selected Odv as a shop location,
 * reports it and finishes.
 */
package com.ixvatro.stuttgartjourneyplanner;

import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.stuttgartjourneyplanner.fragments.PointAddingFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;

import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.RenteroLibrary;

import java.util.Stack;
import java.util.UUID;

public class PointPickerActivity extends StuttgartJourneyPlannerMainActivity {
	public static final String STOP_FOR_EOS = "STOP_FOR_EOS";
	/**
	 * Fragment tags in push order; the bottom entry is the first screen and the top entry is the
	 * one shown.
	 */
	final Stack<String> backStack = new Stack<String>();
	private SJPFragment currentFragment;

	@Override
	public void goBackOnFragmentStack() {
		// With one screen or none left there is nothing to go back to, so back closes the whole
		// activity.
		if (backStack.size() <= 1) {
			finish();
		} else if (backStack.size() > 1) {
			// Popping before showFragment matters: showFragment peeks, so the tag beneath the
			// removed one becomes the screen that is attached.
			String tag = backStack.pop();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				ft.remove(fragment);
			}
			showFragment(backStack, ft);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		boolean skipMainBackPress = false;
		if (currentFragment != null) {
			// A true result means the fragment handled the press itself, and the stack stays as it
			// is.
			skipMainBackPress = currentFragment.onBackPressed();
		}
		if (!skipMainBackPress) {
			goBackOnFragmentStack();
		}
	}

	@Override
	public void openMainFragmentInStack() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Drops every tag above the bottom one in a single transaction, so a stack of four tags
		// ends with one and the first screen is reattached.
		while (backStack.size() != 1) {
			String tag = backStack.pop();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				ft.remove(fragment);
			}
		}
		showFragment(backStack, ft);
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_point_picker);
		super.onCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		setTheme(R.style.AppThemeMaterial);
		getSupportActionBar().setTitle(R.string.stop);

		RenteRoMobileShopLocation loc = (RenteRoMobileShopLocation) getIntent().getParcelableExtra("de.rendavia.mticket.RenteroLibrary.LOCATION");
		// Without the extra nothing is stored. The name is set only when both name and region
		// exist, in the form "name, region".
		if (loc != null) {
			Odv odv = new Odv();
			odv.setID(loc.getTMSIdentifier());
			if((loc.getTMSName() != null) && (loc.getTMSRegion() != null)){
				odv.setName(loc.getTMSName() + ", " + loc.getTMSRegion());
			}
			GlobalDataManager.getInstance().saveGlobalValue(STOP_FOR_EOS, odv);
		}
	}

	public void returnResult(final Odv selectedStop) {
		// The anonymous location reads from selectedStop on each call, so it reflects the Odv as
		// it is whenever the library queries it.
		RenteRoMobileShopLocation loc = new RenteRoMobileShopLocation() {
			@Override
			public int getTMSType() {
				return 0;
			}

			@Override
			public String getTMSIdentifier() {
				return selectedStop.getID();
			}

			@Override
			public String getTMSName() {
				return selectedStop.getFullNameWithPattern("<name>", "");
			}

			@Override
			public String getTMSRegion() {
				return selectedStop.getFullNameWithPattern("<place>", "");
			}

			@Override
			public Location getTMSGeoLocation() {
				// Converts the stop's coordinates from the map's configured system to WGS84
				// decimal degrees; X becomes longitude and Y becomes latitude.
				CoordinateTransformer coordinateTransformer = new CoordinateTransformer(AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]");
				Coordinate coord = coordinateTransformer.transformCoordinate(new Coordinate(selectedStop.getCoordX(), selectedStop.getCoordY()));

				Location location = new Location("");
				location.setLongitude(coord.getX());
				location.setLatitude(coord.getY());
				return location;
			}
		};

		RenteroLibrary.setLocationResult(this, loc);
		finish();
	}

	@Override
	public void showFragment(Stack<String> backStack, FragmentTransaction ft) {
		String tag = backStack.peek();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			// The fragment's onResume is called directly after attach, and currentFragment follows
			// the newly shown screen so that back presses go to it.
			ft.attach(fragment);
			fragment.onResume();
			currentFragment = (SJPFragment) fragment;
		}
	}

	@Override
	public void addFragment(SJPFragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (fragment != null) {
			// A fresh UUID gives each instance a unique tag, so the same fragment class can sit in
			// the stack more than once; a null fragment adds nothing and pushes no tag.
			String tag = UUID.randomUUID().toString();
			ft.add(R.id.container, fragment, tag).commit();
			currentFragment = fragment;
			backStack.push(tag);
		}
	}

	@Override
	protected void reloadTheLastVisitedFragment() {
		// Rebuilds the picker's entry screen and marks it with the STOP_FOR_EOS point type.
		PointAddingFragment pointAddingFragment = new PointAddingFragment();
		Bundle args = new Bundle();
		pointAddingFragment.setArguments(args);

		args.putString("POINT_TYPE", PointPickerActivity.STOP_FOR_EOS);
		addFragment(pointAddingFragment);
	}

	@Override
	public void onDestroy() {
		// Clears the stop saved in onCreate so that it does not outlive this picker.
		GlobalDataManager.getInstance().removeGlobalValue(STOP_FOR_EOS);
		super.onDestroy();
	}
}
