/*
 * Shows one news entry at a time from a list, with previous and next menu actions stepping through
 * it and recording the IDs of entries reached that way. onCreate reads the entry and list from the
 * arguments, falling back to a globally stored list, and finds the entry's index; onCreateView
 * then builds the screen through initLayout and loads the read IDs, so both must have run before a
 * menu action uses newsEntry, newsList or readNews. initLayout fills title, subtitle, image and
 * date and puts the HTML content in a new WebView whose link handler sends app, phone, mail and
 * PDF links elsewhere. Read IDs persist as a JSON string array in app preferences.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.VolleySingleton;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.http.SJPNewsEntry;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NewsDetailFragment extends SJPFragment {

	static final String TAG_DATE_PICKER = "DATE_PICKER";

	private SJPNewsEntry newsEntry;
	private ArrayList<SJPNewsEntry> newsList;

	private TextView titleTextView;
	private TextView subtitleTextView;
	private TextView contentTextView;
	private TextView contentTimeStamp;
	
	private LinearLayout headerLayout;
	private LinearLayout hintsLayout;
	private LinearLayout webviewLayout;	
	
	private int indexOfNote;
	
	private boolean comingFromBanner;
	
	private View rootView;
	LayoutInflater inflater;
	
	private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    
	private LinearLayout messageLayout;
	private ArrayList<String> readNews;
	
	final int[] motIcons = {6,2,1,1, 6,3,6,3, 6,9,3,11};
	
	private void initLayout() {
		
		titleTextView = (TextView) rootView.findViewById(R.id.news_detail_title);
		titleTextView.setText(newsEntry.getTitle());

		subtitleTextView = (TextView) rootView.findViewById(R.id.news_detail_subtitle);
		subtitleTextView.setText(newsEntry.getSubtitle());

		// Visibility only changes when the subtitle has non-blank text; otherwise the visibility
		// set by the layout stays.
		if(subtitleTextView.getText()==null || "".equals(subtitleTextView.getText().toString().trim())) {
			//keep hidden
		} else {
			subtitleTextView.setVisibility(View.VISIBLE);
		}
		
		webviewLayout = (LinearLayout) rootView.findViewById(R.id.news_detail_content_layout);
		// initLayout runs again on every prev or next step, so the old WebView is removed before
		// the new one is added at the end.
		webviewLayout.removeAllViews();
		WebView webView = new WebView(getActivity());		
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings();

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollContainer(false);
		String html = newsEntry.getContent();
		webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
				
		// Returning true stops the WebView from loading the clicked URL itself; the default branch
		// leaves loading to the WebView.
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	// Links with this scheme are parsed into a Uri and handed to the main activity's
            	// manageNavigationIntent.
            	if(url.startsWith("vvsmobil://")) {
            		Uri uri = Uri.parse(url);
            		mainActivity.manageNavigationIntent(uri);
            		return true;
            	} else if(url.startsWith("tel:") || url.startsWith("mailto:") || url.endsWith(".pdf")) {
            		// Phone, mail and .pdf links go to whatever app handles ACTION_VIEW for them;
            		// if none exists the exception is caught and the click has no effect.
            		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		try {
            			startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            			// no app can open this link; it is dropped
            		}
            		return true;
            	} else {            	
	            	return super.shouldOverrideUrlLoading(view, url);
            	}
	        }
        });

		NetworkImageView networkImageView = (NetworkImageView) rootView.findViewById(R.id.news_detail_icon);

		String imageUrl = newsEntry.getImageUrl();
		// A null or blank URL hides the image view; otherwise Volley's image loader fetches the
		// image into it.
		if(imageUrl==null || imageUrl.trim().isEmpty()) {
			networkImageView.setVisibility(View.GONE);
		} else {
			networkImageView.setVisibility(View.VISIBLE);
			networkImageView.setImageUrl(imageUrl, mImageLoader);
		}

		contentTimeStamp = (TextView) rootView.findViewById(R.id.news_detail_icon_timestamp);
		contentTimeStamp.setText("Stand: "+DateTimeHelper.getDateString(newsEntry.getModified(), "dd.MM.yyyy"));

		webviewLayout.addView(webView);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(11);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//get news entry / list from arguments
		newsEntry = (SJPNewsEntry)getArguments().getSerializable("News");
		
		// The list argument is optional; without it the list stored globally under NEWS_LIST is
		// used.
		newsList = (ArrayList<SJPNewsEntry>)getArguments().getSerializable("NewsList");
		if(newsList==null) {
			newsList = (ArrayList<SJPNewsEntry>)GlobalDataManager.getInstance().getGlobalValue(StuttgartJourneyPlannerMainActivity.NEWS_LIST);
		}
		
		// indexOf uses the list's equality check; an entry not found gives -1, so the title reads
		// "0/size" and next moves to index 0.
		indexOfNote = newsList.indexOf(newsEntry);		
		
		comingFromBanner = getArguments().getBoolean("ComingFromBanner", false);
		
		mRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.info_detail, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_news_detail, container, false);
		
		// The title counts from one, e.g. index 2 in a list of 5 gives "3/5".
		String myTitle = (indexOfNote+1)+"/"+newsList.size();
		((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(myTitle);
		
		initLayout();
						
		readNews=getReadNewsStatus();
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_info_next) {
			// At the last entry the tap does nothing; otherwise the screen is rebuilt, the title
			// updated and the new entry's ID added and saved if not yet in the read list.
			if(indexOfNote+1 < newsList.size()) {
				indexOfNote++;
				newsEntry = newsList.get(indexOfNote);
				initLayout();
				String myTitle = (indexOfNote+1)+"/"+newsList.size();
				((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(myTitle);
				String tmp = newsEntry.getId();
				if (!readNews.contains(tmp)) {
					readNews.add(tmp);
					setReadNewsStatus(readNews);
				}
			}
		} else if (id == R.id.action_info_prev) {
			// Same steps as next, bounded below by index 0.
			if (indexOfNote-1 >= 0) {
				indexOfNote--;
				newsEntry = newsList.get(indexOfNote);
				initLayout();
				String myTitle = (indexOfNote + 1) + "/" + newsList.size();
				((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(myTitle);
				String tmp = newsEntry.getId();
				if (!readNews.contains(tmp)) {
					readNews.add(tmp);
					setReadNewsStatus(readNews);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		SJPStateManager.getInstance().changeToState("AdditionalTripInfoDetailFragment");
	}
	
	private void scaleImage(ImageView view, int boundingBox)
	{
	    // Expects a BitmapDrawable in the view and LinearLayout params on it; either cast throws a
	    // ClassCastException otherwise.
	    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();


	    // Get current dimensions AND the desired bounding box
	    int width = bitmap.getWidth();

	    int height = bitmap.getHeight();
	    int bounding = boundingBox;

	    // Determine how much to scale: the dimension requiring less scaling is
	    // closer to the its side. This way the image always stays inside your
	    // bounding box AND either x/y axis touches it.  
	    float xScale = ((float) bounding) / width;
	    float yScale = ((float) bounding) / height;
	    // The smaller factor keeps both sides inside the box: a 200x100 bitmap with a box of 50
	    // gives xScale 0.25 and yScale 0.5, so scale 0.25 and a 50x25 result, to which the view is
	    // then resized.
	    float scale = (xScale <= yScale) ? xScale : yScale;

	    // Create a matrix for the scaling and add the scaling data
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);

	    // Create a new bitmap and convert it to a format understood by the ImageView 
	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	    BitmapDrawable result = new BitmapDrawable(scaledBitmap);
	    width = scaledBitmap.getWidth();
	    height = scaledBitmap.getHeight();

	    // Apply the scaled bitmap
	    view.setImageDrawable(result);

	    // Now change ImageView's dimensions to match the scaled image
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

	    params.width = width;
	    params.height = height;
		view.setLayoutParams(params);
	}
	
	/**
	 * When opened from a banner, back goes two entries down the fragment stack and reports the
	 * press as handled; false leaves it to the default handling.
	 */
	@Override
	public boolean onBackPressed() {
		
		if(comingFromBanner) {
			mainActivity.goBackOnFragmentStack(2);
			return true;			
		} else {		
			return false;
		}
	}

	/**
	 * An empty "ReadNews" preference yields a new empty list; anything else is parsed by Gson as a
	 * JSON array of strings, with the TypeToken giving it the ArrayList<String> type.
	 */
	public ArrayList<String> getReadNewsStatus() {

		ArrayList<String> readNews = null;
		Type type = new TypeToken<ArrayList<String>>() {
		}.getType();

		String readNewsStatus = appPrefs.getString("ReadNews", "");

		if (readNewsStatus.equals("")) {
			return new ArrayList<String>();
		} else {
			Gson gson = new Gson();
			readNews = gson.fromJson(readNewsStatus, type);
		}
		return readNews;
	}

	/**
	 * Writes the list as JSON, e.g. ["12","15"], under the key getReadNewsStatus reads; commit
	 * writes synchronously.
	 */
	public void setReadNewsStatus(ArrayList<String> status) {
		SharedPreferences.Editor sEdit=appPrefs.edit();
		Gson gson = new Gson();
		String readNews = gson.toJson(status);
		sEdit.putString("ReadNews", readNews);
		sEdit.commit();
	}



}
