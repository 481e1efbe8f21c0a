/*
 * Lists the network plans stored on the device as tappable rows, each with a title, a teaser, a
 * status date and an optional thumbnail. Tapping a row opens a PdfViewerFragment for that plan.
 * The plans and the Volley image loader are fetched in onCreate, and onCreateView then builds the
 * rows from them. onResume shows, just once, an error that was left in the global value
 * "NetworkPlanError".
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.common.util.config.RemoteNetworkplanManager;
import com.ixvatro.common.util.ui.VolleySingleton;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.util.ArrayList;

public class MapsPlansFragment extends SJPFragment {
    LinearLayout openMapButton;
    private View rootView;
    private ArrayList<NetworkPlan> networkPlans;
    private LayoutInflater inflater;
    private LinearLayout netplanContainer;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        RemoteNetworkplanManager remoteNetworkplanManager = new RemoteNetworkplanManager(getActivity());
        // The plans are read once, when the fragment is created. The rows reflect the stored plans
        // as they were at that moment.
        networkPlans = remoteNetworkplanManager.loadStoredNetworkPlans();
        mRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maps_plans, container, false);
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.navigation_drawer_item_map_plans));
        // The fragment keeps this inflater in a field for initNetPlanList, which inflates one
        // netplan_item per plan.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initLayout();

        return rootView;
    }

    private void initLayout() {
        netplanContainer = (LinearLayout) rootView.findViewById(R.id.netplan_container_layout);
        // With a null or empty plan list the container stays empty.
        if (networkPlans != null && !networkPlans.isEmpty()) {
            initNetPlanList();
        }
    }

    private void initNetPlanList() {
        for (NetworkPlan plan: networkPlans) {
            RelativeLayout itemLayout = (RelativeLayout) this.inflater.inflate(R.layout.netplan_item, netplanContainer, false);
            ((TextView)itemLayout.findViewById(R.id.netplan_item_title)).setText(plan.defaultI18n.label);
            ((TextView)itemLayout.findViewById(R.id.netplan_item_teaser)).setText(plan.defaultI18n.description);
            // The status line shows the plan's official change stamp as dd.MM.yyyy after the
            // "status" label.
            String dateString = DateTimeHelper.getDateString(plan.officialModificationStamp, "dd.MM.yyyy");
            ((TextView)itemLayout.findViewById(R.id.netplan_item_date)).setText(getResources().getString(R.string.status) +": "+ dateString);

            // Without a thumbnail URL, the icon keeps whatever the layout defines.
            if (plan.thumbnailUrl != null) {
                NetworkImageView mIcon = (NetworkImageView) itemLayout.findViewById(R.id.netplan_item_icon);
                mIcon.setImageUrl(plan.thumbnailUrl, mImageLoader);
            }

            // The plan is stored as the row's tag so the click handler can pass it to the PDF
            // viewer as "NetPlan".
            itemLayout.setTag(plan);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NetworkPlan networkPlan = (NetworkPlan) view.getTag();
                    PdfViewerFragment pdfViewerFragment = new PdfViewerFragment();
                    final Bundle arguments = new Bundle();
                    arguments.putSerializable("NetPlan", networkPlan);
                    pdfViewerFragment.setArguments(arguments);
                    mainActivity.addFragment(pdfViewerFragment);
                }
            });
            netplanContainer.addView(itemLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_maps_and_netplans));
        // The stored value is a string resource id, and -1 means no pending error. It is removed
        // before the dialog is shown, so the message appears only once.
        int error = (Integer) GlobalDataManager.getInstance().getGlobalValue("NetworkPlanError", Integer.valueOf(-1));
        if (error != -1) {
            GlobalDataManager.getInstance().removeGlobalValue("NetworkPlanError");
            showInformationDialog(getString(error));
        }
    }
}
