/*
 * Lets the user drill down from name-sorted top-level POI categories to their subcategories and
 * then to matching Odv entries, and stores the chosen entry globally under pointType. The string
 * field type records the current level (main, sub or odv). Whenever the level changes, on resume,
 * or on a back press, a new adapter is built over the shared poiHierarchies and poiHierarchy
 * fields. Category data arrives through POIHierarchyRequest callbacks that are told apart by their
 * tag. A click on a subcategory starts a StopFinderRequest, and its matches become the third
 * level. Lists are rebuilt from responses only while isOnFront is set, between onResume and
 * onPause.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.poiHierarchy.POIHierarchyRequest;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiHierarchyFragment extends SJPFragment implements IHttpListener
{
	/**
	 * Response handlers check this so they do not rebuild the list while the fragment is paused.
	 */
	boolean isOnFront = false;
	private ListView listView;
	private ArrayList<PoiHierarchy> poiHierarchies;
	private PoiHierarchyListViewAdapter adapter;
	private View rootView;
	/**
	 * Holds one of the adapter's TYPE_ constants. It stays empty until the first hierarchy
	 * response arrives, which stops onResume from showing a list with no data.
	 */
	private String type = "";
	/**
	 * The category whose subcategories (TYPE_SUB) or matches (TYPE_ODV) are listed; it is null at
	 * the top level.
	 */
	private PoiHierarchy poiHierarchy;
	private POIHierarchyRequest poiHierarchyRequest;
	private TextView categoryTitle;
	/**
	 * The global key for the chosen Odv. The values "Destination" and "Origin" also return to the
	 * main fragment after a selection.
	 */
	public String pointType = "";
	private View emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		poiHierarchyRequest = new POIHierarchyRequest(getActivity(), this);
		
		poiHierarchyRequest.startAllHierarchiesRequest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_poi_hierarchy, container, false);
		initLayout();
		// Fetches the top-level list again when no categories have been received yet, for example
		// when the view is created before the request from onCreate has answered.
		if(poiHierarchies == null || poiHierarchies.size() == 0)
		{
			poiHierarchyRequest = new POIHierarchyRequest(getActivity(), this);
			
			poiHierarchyRequest.startAllHierarchiesRequest();
		}
		return rootView;
	}	
	private void initLayout()
	{
		categoryTitle = (TextView) rootView.findViewById(R.id.poi_hierarchy_category_title);
		emptyView = rootView.findViewById(R.id.poi_hierarchy_loading);
		listView = (ListView) rootView.findViewById(R.id.poi_hierarchy_listview);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
	        {
	        	// A main category loads its subcategories, a subcategory starts a stop search, and
	        	// an entry at the match level is stored as the result.
	        	if(PoiHierarchyListViewAdapter.TYPE_MAIN.equalsIgnoreCase(type))
	        	{
	        		PoiHierarchy item = (PoiHierarchy)parent.getItemAtPosition(position);
	        		// Clearing the adapter empties the list while the next level loads; the
	        		// response handler sets a new adapter.
	        		listView.setAdapter(null);
	        		poiHierarchyRequest.startSubHierarchiesRequest(item);
	        		
	        	}
	        	else if(PoiHierarchyListViewAdapter.TYPE_SUB.equalsIgnoreCase(type))
	        	{
	        		PoiHierarchy item = (PoiHierarchy)parent.getItemAtPosition(position);
	        		listView.setAdapter(null);
	        		// emptyView is the loading view, so it stays visible while the search runs.
	        		listView.setEmptyView(emptyView);
	        		new StopFinderRequest(item, PoiHierarchyFragment.this).start();
	        	}
	        	else
	        	{
	        		Odv item = (Odv)parent.getItemAtPosition(position);
	        		
	        		// The entry is stored under pointType whatever its value, but only the two
	        		// values below navigate back.
	        		GlobalDataManager.getInstance().saveGlobalValue(pointType, item);
					
					if("Destination".equalsIgnoreCase(pointType) ||
							"Origin".equalsIgnoreCase(pointType)) 
					{
						mainActivity.openMainFragmentInStack();
					}
	        	}
	        }
	    });
	    // Restores the list when the view is recreated after categories were already loaded.
	    if(poiHierarchies!= null && poiHierarchies.size() > 0)
		{
			showCategories();
		}
	}	
	
	private void showCategories()
	{
		// The adapter takes a snapshot of type and poiHierarchy, so this must run again after any
		// level change before the list shows it.
		adapter = new  PoiHierarchyListViewAdapter(getActivity(), android.R.layout.simple_list_item_1, 
				  poiHierarchies, poiHierarchy, type);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
	}
		
	@Override
	public void onResponseReceived(HttpRequest request){
		if(request instanceof POIHierarchyRequest)
		{
			POIHierarchyRequest poiHierarchyRequest = (POIHierarchyRequest) request;
			
			if("REQUEST_TYPE_ALL".equalsIgnoreCase(poiHierarchyRequest.tag))
			{
				poiHierarchy = null;
				// Copying before sorting leaves the request's own list in its received order.
				poiHierarchies = new ArrayList<PoiHierarchy>(poiHierarchyRequest.getPoiHierarchies());

				Collections.sort(poiHierarchies, new Comparator<PoiHierarchy>() {
			        @Override
			        public int compare(PoiHierarchy o1, PoiHierarchy o2) {
			            // Plain String.compareTo is case-sensitive, so "Zoo" sorts before
			            // "apotheke" because uppercase letters have lower char codes.
			            return o1.getName().compareTo(o2.getName());
			        }
			    });
				
				type = PoiHierarchyListViewAdapter.TYPE_MAIN;
			}
			else if("REQUEST_TYPE_SUB".equalsIgnoreCase(poiHierarchyRequest.tag))
			{
				poiHierarchy = poiHierarchyRequest.getPoiHierarchy();
				categoryTitle.setVisibility(View.GONE);
				type = PoiHierarchyListViewAdapter.TYPE_SUB;
			}		
			
			
			// If the response arrives while paused, onResume shows it later because type is now
			// set.
			if(isOnFront) showCategories();
		}
		else if(request instanceof StopFinderRequest)
		{
			StopFinderRequest stopFinderRequest = (StopFinderRequest)request;
			final ArrayList<Odv> matches = stopFinderRequest.getPossibleMatches();
			
			// A null or empty result leaves the list cleared and the loading view showing.
			if(matches != null && matches.size() > 0)
			{
				Activity activity = getActivity();
				// The update touches views, so it runs on the UI thread. isAdded skips it if the
				// fragment was detached while the search ran.
				if(activity != null) activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	if(isAdded())
		        		{	
		            		// The matches are stored on poiHierarchy, the parent whose
		            		// subcategories were listed, not on the clicked item. The adapter
		            		// reads them from there in TYPE_ODV.
		            		poiHierarchy.setOdvs(new ArrayList<Odv>(matches));						
		            		type = PoiHierarchyListViewAdapter.TYPE_ODV;
		            		
		            		categoryTitle.setVisibility(View.GONE);
		            		if(isOnFront) showCategories();
		        		}
		            }
				});
			}
		}		
	}
	
	@Override public void onAborted(HttpRequest request) {}
	@Override public void onContentUpdate(HttpRequest request) {}
	
	/**
	 * Steps up one level per press and reports the press as handled. At the top level it returns
	 * false, leaving the press unhandled.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(PoiHierarchyListViewAdapter.TYPE_ODV.equalsIgnoreCase(type))
		{
			// Returning to TYPE_SUB reuses poiHierarchy's subcategories without a new request.
			type = PoiHierarchyListViewAdapter.TYPE_SUB;
			showCategories();
			return true;
		}
		else if(PoiHierarchyListViewAdapter.TYPE_SUB.equalsIgnoreCase(type))
		{
			type = PoiHierarchyListViewAdapter.TYPE_MAIN;
			categoryTitle.setVisibility(View.VISIBLE);
			showCategories();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		isOnFront = true;
		// A null listView means the view has not been created yet; an empty type means nothing has
		// been loaded.
		if(listView != null && type.length() > 0) showCategories();
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
		isOnFront = false;
	}
	
	/*
	 * POI Hierarchy List Adapter
	 */
	public class PoiHierarchyListViewAdapter extends BaseAdapter
	{
		public static final String TYPE_MAIN = "TYPE_MAIN";
		public static final String TYPE_SUB = "TYPE_SUB";
		public static final String TYPE_ODV = "TYPE_ODV";		
		int resource;
	    Context ctx;
	    private LayoutInflater inflater;
	    ArrayList<PoiHierarchy> pois;
	    private PoiHierarchy poi;
	    /**
	     * Fixed at construction. getItem, getCount and getView all choose their source from it:
	     * pois for TYPE_MAIN, poi's subcategories for TYPE_SUB, and poi's Odv list for any other
	     * value.
	     */
	    String type;
	    
	    
	    
	    public PoiHierarchyListViewAdapter(Context ctx, int resource, ArrayList<PoiHierarchy> pois,
	    		  PoiHierarchy poi, String type) 
	    {
	        this.resource = resource;
	        this.ctx = ctx;
	        this.pois = pois;
	        this.poi = poi;
	        this.type = type;
	        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public Object getItem(int position)
	    {
	    	if(TYPE_MAIN.equalsIgnoreCase(type))
	    		return pois.get(position);
	    	else if(TYPE_SUB.equalsIgnoreCase(type))
	    		return poi.getSubHierarchies().get(position);
	    	else
	    		return poi.getOdvs().get(position);
	    }
	    
	    @Override
		public int getCount()
	    {
	    	if(TYPE_MAIN.equalsIgnoreCase(type))
	    	{
	    		return pois.size();
	    	}else if(TYPE_SUB.equalsIgnoreCase(type))
			{
				return poi.getSubHierarchies().size();
			}
	    	else
	    	{
	    		return poi.getOdvs().size();
	    	}	    	
	    }

	    @Override
		public long getItemId(int position)
	    {
	        // The position doubles as the id, so ids are not stable across level changes.
	        return position;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
	    {
	        ViewHolder holder;
	                
	        // Damit wir das alte layout nutzen, wenn es schon da ist und
	        // nicht unbedingt viel Overhead haben
	        if (convertView == null) {           
	            // Das Zeilen-Layout wird inflatet
	            convertView = inflater.inflate(resource, parent, false);
	            
	            holder = new ViewHolder();
	            // android.R.id.text1 is the text view inside the simple_list_item_1 row layout
	            // that is passed in as resource.
	            holder.text = (TextView) convertView.findViewById(android.R.id.text1);
	    				
	    				
	            
	            // Halter merken, um die Widgets beim Recyceln wiederzufinden
	            convertView.setTag(holder);
	        } else {
	            // layout wird recycelt
	            holder = (ViewHolder) convertView.getTag();
	        }
	    
	        
	        if(TYPE_MAIN.equalsIgnoreCase(type))
	        {
	        	PoiHierarchy item = (PoiHierarchy) getItem(position);
	            holder.text.setText(item.getName());
	        }
	        else if(TYPE_SUB.equalsIgnoreCase(type))
	        {
		        PoiHierarchy item = (PoiHierarchy) getItem(position);
		          holder.text.setText(item.getName());
		    }
	        else
	        {
	        	Odv item = (Odv) getItem(position);
	            holder.text.setText(item.getFullName());
	        }
	        	
	        // Every row gets a white background, including recycled rows.
	        holder.text.setBackgroundColor(Color.parseColor("#ffffff"));
	        
	        return convertView;
	    }
	    
	    class ViewHolder {
	        TextView text;
	    }
	}
}
