/*
 * Shows an intro screen for occupancy reports: a swipeable pager of three image-and-text slides
 * with tab indicators, a settings row that opens the user-report settings, and a send button that
 * opens the report-creation screen. onCreate enables the Up button and obtains a layout inflater.
 * onCreateView inflates the root layout and then calls initLayout, which needs both rootView and
 * that inflater to be set. initLayout fills mResources before it installs the pager adapter, and
 * the adapter reads that list for each page and for the page count.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SettingsUserReportsFragment;

import java.util.ArrayList;
import java.util.List;

public class UserMessagesOccupancyInformationFragment extends SJPFragment
{
	/**
	 * Ordered slides; each pair holds a drawable resource id (first) and a string resource id
	 * (second), and the list size sets the page count.
	 */
	private List<Pair<Integer, Integer>> mResources;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
 		
		this.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true); 

		// The pager adapter inflates each page through this field, not through the inflater passed
		// to onCreateView.
		this.inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		rootView = inflater.inflate(R.layout.fragment_user_messages_occupancy_information, container, false);

		((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.occupancy_information_title); 

        // Runs after rootView is assigned because initLayout finds every view through it.
        initLayout();
		
		return rootView;
	}
	
	private void initLayout()
	{
		// Rebuilt on each view creation, so coming back to this screen does not add duplicate
		// slides.
		mResources = new ArrayList<Pair<Integer, Integer>>();

		mResources.add(new Pair<Integer, Integer>(R.drawable.intro_slide01, R.string.occupancy_information_intro_text01));
		mResources.add(new Pair<Integer, Integer>(R.drawable.intro_slide02, R.string.occupancy_information_intro_text02));
		mResources.add(new Pair<Integer, Integer>(R.drawable.intro_slide03, R.string.occupancy_information_intro_text03));


        ViewPager viewPager = rootView.findViewById(R.id.occupancy_information_viewpager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Object result;
				// If inflating or binding a page throws, the error is printed, the page is not
				// added and null is returned as its key.
				try {
		            View itemView = inflater.inflate(R.layout.occupancy_information_viewpager_item, container, false);

		              ImageView imageView = (ImageView) itemView.findViewById(R.id.occupancy_information_viewpager_item_imageView);
		              imageView.setImageResource(mResources.get(position).first);

		              TextView textView = (TextView) itemView.findViewById(R.id.occupancy_information_viewpager_item_textView);
					  textView.setText(getString(mResources.get(position).second));

		              result = itemView;

		              // The pager expects instantiateItem to add the page to the container itself;
		              // the returned view also serves as the key checked by isViewFromObject.
		              container.addView(itemView);
				} catch (Exception e) {
					System.out.println(e.toString());
					result = null;
				}

				return result;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The cast relies on the page layout's root being a RelativeLayout, because the
				// object is the view returned by instantiateItem.
				container.removeView((RelativeLayout) object);
			}

			@Override
			public int getCount() {
				return mResources.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Key and page view are the same object, so an identity check is enough.
				return view == object;
			}
		});

        TabLayout tabLayout =(TabLayout) rootView.findViewById(R.id.occupancy_information_viewpager_tablayout);
		// Passing true makes the tabs follow the adapter's pages, giving one indicator per slide,
		// three here.
		tabLayout.setupWithViewPager(viewPager, true);

        LinearLayout settingsRow = (LinearLayout) rootView.findViewById(R.id.occupancy_information_settings_button);
        TextView settingsText = (TextView) settingsRow.findViewById(R.id.info_settings_title);
		settingsText.setText(R.string.occupancy_information_activate_user_message);
		settingsText.setTextColor(Color.parseColor("#000000"));

		View settingsCounterLayout = settingsRow.findViewById(R.id.info_settings_counter_layout);
		// This screen hides the counter part of the shared settings row.
		settingsCounterLayout.setVisibility(View.GONE);

        ImageView settingsIcon = (ImageView) settingsRow.findViewById(R.id.info_settings_row_icon);
        settingsIcon.setImageResource(R.drawable.icon_info_user_occupancy);

        settingsRow.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                SettingsUserReportsFragment settingsFragment = new SettingsUserReportsFragment();
				mainActivity.addFragment(settingsFragment);
			}
		});

        Button sendButton = (Button) rootView.findViewById(R.id.send_occupancy_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				UserMessagesCreateFragment f = new UserMessagesCreateFragment();
                Bundle args = new Bundle();
                // report type 3: occupancy
                args.putInt("Type", 3);

                f.setArguments(args);
				mainActivity.addFragment(f);

				// The newly created fragment is passed to the refresh after it has been added.
				GlobalDataManager.getInstance().refreshReports(f);
			}
		});
	}
}
