package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.SelfUpdatingWebView;

import java.io.File;

public class DisabilityAccessFragment extends SJPFragment
{
    private SelfUpdatingWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_disability_access, container, false);

        webView = (SelfUpdatingWebView) rootView.findViewById(R.id.web_view);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_disability_access);
        // Resolves to the app's external files directory followed by "/web/", which is passed to
        // loadUrl as the cache folder.
        File rootWebCache = new File(context.getExternalFilesDir(null) + "/" + "web" + "/");
        webView.loadUrl(((StuttgartJourneyPlannerAppConfig) AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl, rootWebCache, "barrierefrei.html");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only this exact URL, ignoring case, opens trip settings. It returns true at
                // once instead of the superclass result.
                if (url.equalsIgnoreCase("vvsmobil://settings?subpage=journeyplanner"))
                {
                    SettingsTripFragment fragment = new SettingsTripFragment();
                    mainActivity.addFragment(fragment);
                    return true;
                }
                else if (url.startsWith("vvsmobil://"))
                {
                    Uri uri = Uri.parse(url);
                    mainActivity.manageNavigationIntent(uri);
                    return true;
                }
                else
                {
                    // Every remaining URL goes to startDownload. In this case,
                    // the superclass decides the return value.
                    webView.startDownload(url);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
