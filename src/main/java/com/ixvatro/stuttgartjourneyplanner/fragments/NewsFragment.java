/*
 * Shows a list of news entries taken from a global cache, marks the ones the user has already
 * opened, and opens a detail screen when a row is tapped, or at once when a promo banner asked for
 * one entry. The list is read from GlobalDataManager under NEWS_LIST. When it is absent, an error
 * dialog appears, and a retry starts a PointsCMSRequest whose success callback caches the fetched
 * list and builds the rows. Read state is a list of ids stored as JSON under "ReadNews" in
 * appPrefs, loaded before rows are built so each row's indicator can be coloured. initLayout must
 * run before initNews, which inflates into newsContainer with the stored inflater.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.VolleySingleton;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.http.PointsCMSRequest;
import com.ixvatro.stuttgartjourneyplanner.http.SJPNewsEntry;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.PromoBannerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NewsFragment extends SJPFragment implements PointsCMSRequest.PointsCMSRequestListener {

    private View rootView;
    private LinearLayout newsContainer;
    private LayoutInflater inflater;
    private ArrayList<SJPNewsEntry> newsList;
    /**
     * Starts empty and is replaced by the stored ids only when a news list is available, so on the
     * error path it holds none of the stored ids.
     */
    private ArrayList<String> readNews = new ArrayList<>();
    /**
     * A new dialog is built and stored here each time the mark-as-read item is chosen.
     */
    private AlertDialog markAsReadDialog;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both come from the shared Volley singleton; the image loader fills the row thumbnails in
        // initNews.
        mRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        mImageLoader  = VolleySingleton.getInstance(getActivity()).getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_news);
        // Null when nothing has been cached yet, which sends the flow to errorControl instead of
        // building rows.
        newsList = (ArrayList<SJPNewsEntry>) GlobalDataManager.getInstance().getGlobalValue(StuttgartJourneyPlannerMainActivity.NEWS_LIST);

        initLayout(rootView);

        if (newsList == null) {
            errorControl();
        } else {
            readNews = getReadNewsStatus();
            initNews();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_news));
    }

    private void errorControl() {
        // Without network the message for code -2 is shown; otherwise the server message for code
        // -99 is shown, but only while the fragment is attached.
        if (!isNetworkAvailable()) {
            showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), -2));
        } else if (isAdded()) {
            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.info_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Yes runs markAllAsRead; No does nothing beyond closing the dialog, and every item
        // still reaches the superclass handler.
        if (item.getItemId() == R.id.action_mark_as_read) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.mark_all_as_read_dialog)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            markAllAsRead();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            markAsReadDialog = builder.create();
            markAsReadDialog.show();

        }

        return super.onOptionsItemSelected(item);
    }

    private void initLayout(View rootView) {
        // Kept in a field because initNews runs again later, outside onCreateView, and needs an
        // inflater for the rows.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        newsContainer = (LinearLayout) rootView.findViewById(R.id.news_container_layout);
    }

    private void initNews() {
        int counter = 0;
        SJPNewsEntry newsPromoEntry = null;

        // A banner id is looked up once: the key is removed whether or not a match is found, so a
        // later rebuild shows the plain list. For example, an id missing from the list leaves
        // counter at 0 and the rows are built as usual.
        if (GlobalDataManager.getInstance().hasGlobalValue(PromoBannerView.BannerNewsToOpen)){
            String newsID = (String) GlobalDataManager.getInstance().getGlobalValue(PromoBannerView.BannerNewsToOpen);

            for (SJPNewsEntry aktNews : newsList) {
                if (aktNews.getId().equals(newsID)) {
                    newsPromoEntry = aktNews;
                    counter = 1;
                    break;
                }
            }

            GlobalDataManager.getInstance().removeGlobalValue(PromoBannerView.BannerNewsToOpen);
        }

        // When the banner entry is found, its detail screen opens straight away and no list rows
        // are built. Unlike a row tap, this path does not record the id as read.
        if (counter == 1){
            NewsDetailFragment detailFragment = new NewsDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("News", newsPromoEntry);
            bundle.putSerializable("NewsList", newsList);
            bundle.putBoolean("ComingFromBanner", true);
            detailFragment.setArguments(bundle);
            // add fragment
            mainActivity.addFragment(detailFragment);
        } else {
            // One row per entry, in list order, appended to newsContainer, so callers must clear
            // the container first to avoid duplicate rows.
            for (SJPNewsEntry aktNews : newsList) {
                RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.news_item, newsContainer, false);
                View readIndicator = container.findViewById(R.id.news_item_read_indicator);
                // Only read ids get the selector colour; unread rows keep the layout's default
                // indicator.
                if (readNews.contains(aktNews.getId())) {
                    readIndicator.setBackgroundColor(getResources().getColor(R.color.listview_selector_color));
                }
                TextView title = (TextView) container.findViewById(R.id.news_item_title);
                TextView teaser = (TextView) container.findViewById(R.id.news_item_teaser);

                title.setText(aktNews.getTitle());
                teaser.setText(aktNews.getTeaserText());
                // The teaser image is preferred, then the full image, and a value of a single
                // space counts as missing. If neither is usable, no URL is set on the icon.
                if (aktNews.getTeaserImageUrl() != null && !" ".equalsIgnoreCase(aktNews.getTeaserImageUrl())){
                    NetworkImageView imageview = (NetworkImageView) container.findViewById(R.id.news_item_icon);
                    imageview.setImageUrl(aktNews.getTeaserImageUrl(), mImageLoader);
                }else if (aktNews.getImageUrl() != null && !" ".equalsIgnoreCase(aktNews.getImageUrl())){
                    NetworkImageView imageview = (NetworkImageView) container.findViewById(R.id.news_item_icon);
                    imageview.setImageUrl(aktNews.getImageUrl(), mImageLoader);
                }
                // The entry is stored as the tag so the shared click handler can read it back from
                // the clicked view.
                container.setTag(aktNews);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNewsMessageClicked((SJPNewsEntry) view.getTag());
                    }
                });
                newsContainer.addView(container);
            }
        }
    }

    protected void onNewsMessageClicked(SJPNewsEntry newsEntry) {
        String newsID = newsEntry.getId();
        // The contains check keeps each id in the list only once, and the list is saved before
        // navigating so the state survives the screen change.
        if (!readNews.contains(newsID)) {
            readNews.add(newsID);
            setReadNewsStatus(readNews);
        }
        NewsDetailFragment detailFragment = new NewsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("News", newsEntry);
        // The full list goes along with the chosen entry, so the detail screen receives every
        // entry.
        bundle.putSerializable("NewsList", newsList);
        detailFragment.setArguments(bundle);
        // add fragment
        mainActivity.addFragment(detailFragment);
    }

    public void setReadNewsStatus(ArrayList<String> list) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("ReadNews", json);
        // commit writes synchronously, so the stored JSON is current as soon as this returns.
        prefsEditor.commit();
    }

    public ArrayList<String> getReadNewsStatus() {
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        // An empty default marks "nothing stored yet" and yields a new empty list; otherwise the
        // TypeToken lets Gson rebuild the generic ArrayList<String>.
        String jsonRetrievedString = appPrefs.getString("ReadNews", "");
        if (jsonRetrievedString.equals("")) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(jsonRetrievedString, type);
        }
    }

    protected void markAllAsRead() {
        if (newsList != null) {
            for (SJPNewsEntry aktNews : newsList) {
                String newsID = aktNews.getId();
                if (newsID != null) {
                    // Ids are appended without a contains check, so an id that was already read is
                    // stored again; lookups with contains still behave the same.
                    readNews.add(newsID);
                }
            }
        }
        setReadNewsStatus(readNews);
        // The rows are rebuilt from scratch so every indicator shows the new state; the banner key
        // has already been cleared, so the list path runs.
        newsContainer.removeAllViews();
        initNews();
    }

    @Override
    public void onSuccessFromPointsCMS(PointsCMSRequest pointsCMSRequest, ArrayList<SJPNewsEntry> newsList) {
        this.newsList = newsList;
        readNews = getReadNewsStatus();
        mainActivity.hideProgressDialog();
        // Caching the list lets a later onCreateView build the rows without a new request.
        GlobalDataManager.getInstance().saveGlobalValue(StuttgartJourneyPlannerMainActivity.NEWS_LIST, newsList);
        initNews();
    }

    @Override
    public void onErrorFromPointsCMS(PointsCMSRequest pointsCMSRequest) {
        mainActivity.hideProgressDialog();
        errorControl();
    }

    @Override
    public void onErrorDialogRetryClicked(String errorType) {
        // With network, a fresh request is started with this fragment as its listener; without it,
        // the no-network dialog is shown again.
        if (isNetworkAvailable()) {
            mainActivity.showProgressDialog();
            PointsCMSRequest request=new PointsCMSRequest(getActivity(),this);
            request.start();
        }else{
            errorControl();
        }
    }
}
