/*
 * Lists combi-ticket partners fetched by KombiTicketPartnerRequest, sorted by rank; tapping a row
 * opens KombiTicketPartnerDetailsFragment for that partner. Each onResume starts a new request.
 * Partners kept from an earlier response are drawn at once; otherwise the progress bar is shown.
 * The response sorts the list and then stores and renders it on the UI thread. An abort hides the
 * progress bar and, when no network is connected, shows an error dialog whose retry starts a fresh
 * request.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.ui.VolleySingleton;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.http.KombiTicketPartner;
import com.ixvatro.stuttgartjourneyplanner.http.KombiTicketPartnerRequest;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KombiTicketPartnerFragment extends SJPFragment implements IHttpListener{
    /**
     * Starts empty and is replaced as a whole by each response; it lives on the fragment, so it
     * outlasts a rebuilt view.
     */
    private ArrayList<KombiTicketPartner> kombiTicketPartner = new ArrayList<KombiTicketPartner>();
    private ImageLoader imageLoader;
    private LinearLayout container;
    private LinearLayout progressbar;
    private RelativeLayout rootView;

    private void initLayout() {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        container = (LinearLayout) rootView.findViewById(R.id.kombiticket_partner_container);
        progressbar = (LinearLayout) rootView.findViewById(R.id.progressbar);
    }

    private void initKombiTicketPartner(){
        // Clearing first keeps repeated calls from duplicating rows.
        container.removeAllViews();
        for (KombiTicketPartner kombiTicketPartner: this.kombiTicketPartner){
            RelativeLayout kombiticketPartnerWrapper = (RelativeLayout) inflater.inflate(R.layout.kombiticket_partner_item, null);

            NetworkImageView image = (NetworkImageView) kombiticketPartnerWrapper.findViewById(R.id.kombiticket_partner_image);
            image.setImageUrl(kombiTicketPartner.getImage(), imageLoader);

            TextView title = (TextView) kombiticketPartnerWrapper.findViewById(R.id.kombiticket_partner_title);
            title.setText(kombiTicketPartner.getTitle());

            // The partner is stored as the row's tag, and the click handler reads it back from the
            // clicked view.
            kombiticketPartnerWrapper.setTag(kombiTicketPartner);
            kombiticketPartnerWrapper.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    KombiTicketPartnerDetailsFragment kombiTicketPartnerDetailsFragment=new KombiTicketPartnerDetailsFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("kombiTicketPartner", (KombiTicketPartner)v.getTag());
                    kombiTicketPartnerDetailsFragment.setArguments(arguments);

                    mainActivity.addFragment(kombiTicketPartnerDetailsFragment);
                }
            });

            container.addView(kombiticketPartnerWrapper);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup containerVal, final Bundle savedInstanceState) {
        this.rootView=(RelativeLayout)inflater.inflate(R.layout.fragment_kombiticket_partner, containerVal, false);
        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.navigation_drawer_item_kombiticket_partner));
        imageLoader = VolleySingleton.getInstance(this.getActivity()).getImageLoader();

        initLayout();

        return this.rootView;
    }


    @Override
    public void onResume(){
        super.onResume();

        SJPStateManager.getInstance().changeToState(this.getResources().getString(R.string.state_manager_kombiticket_partner));

        // Partners from an earlier response are drawn immediately while the new request runs.
        if(kombiTicketPartner.size()!=0) {
            initKombiTicketPartner();
        }else{
            this.container.removeAllViews();
            progressbar.setVisibility(View.VISIBLE);
        }
        // A request is started on every resume, even when partners are already shown.
        KombiTicketPartnerRequest request=new KombiTicketPartnerRequest(this);
        request.start();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onAborted(final HttpRequest request) {
        if(isAdded()) {
            // The progress bar is hidden through runOnUiThread, since this callback may arrive off
            // the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressbar.setVisibility(View.GONE);
                }
            });

            // check for known network connection problems
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // The dialog appears only when there is no active, connected network; other aborts
            // only hide the progress bar.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                int errorCode = -2;
                showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), errorCode));
            }
        }
    }

    @Override
    public void onResponseReceived(final HttpRequest request) {
        // Responses from other request types are ignored.
        if(request instanceof KombiTicketPartnerRequest) {
            final KombiTicketPartnerRequest partnerRequest=(KombiTicketPartnerRequest)request;
            final ArrayList<KombiTicketPartner> partners=partnerRequest.getKombiTicketPartner();

            // Sorts by rank ascending using subtraction; for example, ranks 3, 1, 2 become 1, 2,
            // 3.
            Collections.sort(partners, new Comparator<KombiTicketPartner>() {
                public int compare(KombiTicketPartner objectA, KombiTicketPartner objectB) {
                    return objectA.getRank() - objectB.getRank();
                }
            });

            final Activity activity = getActivity();
            // A detached fragment has no activity, so the result is dropped.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The field is assigned on the UI thread, the same thread that reads it in
                    // onResume.
                    kombiTicketPartner=partners;
                    progressbar.setVisibility(View.GONE);
                    initKombiTicketPartner();
                }
            });
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    protected void onErrorDialogCancelClicked(String actionCode) {
        super.onErrorDialogCancelClicked(actionCode);

        // do nothing
    }

    @Override
    protected void onErrorDialogRetryClicked(String actionCode) {
        super.onErrorDialogRetryClicked(actionCode);

        // retry request
        KombiTicketPartnerRequest request = new KombiTicketPartnerRequest(this);
        request.start();
    }
}
