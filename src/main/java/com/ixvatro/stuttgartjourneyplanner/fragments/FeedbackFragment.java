/*
 * Offers two feedback routes, each opening a web screen, and supplies them with app and device
 * details. onCreate gathers the app version, OS release and device model into one text block held
 * in sb, plus the push device id and token when a push profile is stored. The general feedback
 * button passes that text to FeedbackWebViewFragment. The ticket button is hidden when no
 * ticketing URL is configured. Otherwise it either takes the same text or, when file upload is
 * off, opens a plain web view whose URL carries the details as an encoded query value.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationProfile;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

public class FeedbackFragment extends SJPFragment {

    private WhiteBackgroundButton ticketFeedback;
    private WhiteBackgroundButton vvsFeedback;
    /**
     * Latest values read from the package and Build; GenerateFeedbackViewUrl overwrites them each
     * time it runs.
     */
    private String version, osNumber, pushId, pushToken, model;
    /**
     * Plain-text details built once in onCreate and reused by both web feedback screens.
     */
    private StringBuilder sb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sb = new StringBuilder();

        try
        {
            // When the package lookup fails, the version line is left out and the rest of the text
            // is still built.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = "v" +  pInfo.versionName;
            sb.append("App Version: " + version + "\n");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        osNumber = Build.VERSION.RELEASE;
        sb.append("OS Version: " + osNumber + "\n");

        model = android.os.Build.MODEL;
        sb.append("Device Model: " + model + "\n");

        // Push details are added only when a push user preference exists, and id and token each
        // only when non-null.
        String pushUser = ProfileManager.getInstance().getAppPreference(SJPPushNotificationManager.PROFILE_PUSH_USER);

        if (pushUser != null) {
            SJPPushNotificationProfile pushProfile = SJPPushNotificationProfile.create(pushUser);
            if ((pushId = pushProfile.deviceId) != null) {
                sb.append("Push DeviceID: " + pushId + "\n");
            };
            if ((pushToken = pushProfile.deviceToken) != null) {
                sb.append("Push Token: " + pushToken + "\n");
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        setHasOptionsMenu(true);

        ((StuttgartJourneyPlannerMainActivity)this.getActivity()).setActionBarTitle(getResources().getString(R.string.navigation_drawer_item_feedback));

        initLayout();
        return rootView;
    }

    private void initLayout()
    {
        vvsFeedback = rootView.findViewById(R.id.feedback_vvs);
        vvsFeedback.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
        vvsFeedback.setTitle(getResources().getString(R.string.feedback_vvs_send));
        vvsFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FeedbackWebViewFragment fragment = new FeedbackWebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString(FeedbackWebViewFragment.FEEDBACK_ADD_INFO, sb.toString());
                fragment.setArguments(bundle);
                fragment.setUrl(AppConfig.getInstance().Feedback_URL);
                mainActivity.addFragment(fragment);
            }
        });

        ticketFeedback = rootView.findViewById(R.id.feedback_ticket);
        ticketFeedback.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
        ticketFeedback.setTitle(getResources().getString(R.string.feedback_ticket_send));
        ticketFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The upload flag chooses between two routes: the details go either as arguments
                // to the feedback web view, or into the URL of a generic web view with JavaScript
                // enabled.
                if (AppConfig.getInstance().Feedback_Ticketing_URL_File_Upload) {
                    FeedbackWebViewFragment fragment = new FeedbackWebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(FeedbackWebViewFragment.FEEDBACK_ADD_INFO, sb.toString());
                    fragment.setArguments(bundle);
                    fragment.setUrl(AppConfig.getInstance().Feedback_Ticketing_URL);
                    mainActivity.addFragment(fragment);
                } else {
                    WebViewFragment fragment = new WebViewFragment();
                    fragment.allowJavaScript();
                    fragment.setUrl(GenerateFeedbackViewUrl());
                    fragment.setTitel(getResources().getString(R.string.feedback_ticket_send_webview_title));
                    mainActivity.addFragment(fragment);
                }

            }
        });

        // Hidden when the ticketing URL is null or empty, so the handler above never builds a URL
        // from a missing value.
        if (AppConfig.getInstance().Feedback_Ticketing_URL == null
                || AppConfig.getInstance().Feedback_Ticketing_URL.isEmpty())
        {
            ticketFeedback.setVisibility(View.GONE);
        }
    }

    private String GenerateFeedbackViewUrl()
    {
        // Adds a query value named tx_form_formframework[message] with percent-encoded brackets.
        // Each detail follows as "Label: value", with %20 for spaces and %0D as the line break.
        String url = AppConfig.getInstance().Feedback_Ticketing_URL + "tx_form_formframework%5bmessage%5d=";
        try
        {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = "v" + pInfo.versionName;
            url += "App%20Version:%20" + version + "%0D";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        osNumber = Build.VERSION.RELEASE;
        url += "OS%20Version:%20" + osNumber + "%0D";
        model = android.os.Build.MODEL;
        // Only spaces in the model name are replaced, so "Model A1" becomes "Model%20A1"; the
        // version and OS release are appended as read.
        url += "Device%20Model:%20" + model.replace(" ", "%20") + "%0D";

        return url;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Updates the app-wide state on every resume, not only on first creation.
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_feedback));
    }
}
