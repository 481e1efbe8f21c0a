/*
 * Shows a list of buttons that open the imprint or the privacy page in a web view, plus a button
 * that opens the permissions settings. Opening a page hides the list, records the page in
 * webViewTag and sets showingWebView. resetLayout reverses all three, and onBackPressed calls it
 * while a page is shown. Because webViewTag lives on the fragment instance, a rebuilt view reopens
 * the same page in initLayout. A "page" argument of "info" or "data" opens that page directly
 * whenever the view is created.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.SelfUpdatingWebView;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.io.File;
import java.util.Locale;

public class AboutFragment extends SJPFragment {
    LinearLayout buttonsLayout;
    boolean showingWebView = false;
    /**
     * Empty while the button list is shown, otherwise "Impressum" or "Datenschutz".
     */
    String webViewTag = "";

    private WhiteBackgroundButton infoButton;
    private WhiteBackgroundButton dataButton;
    private WhiteBackgroundButton permissionsButton;

    private SelfUpdatingWebView webView;
    private String page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		// page stays null without arguments, and then the button list or the restored page is
		// shown.
		if (getArguments() != null)
            this.page = getArguments().getString("page");
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_about_vvs));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_about, container, false);
		// initLayout must run first because the clicks below use the buttons and web view it looks
		// up.
		initLayout();
        
        if (this.page != null) {
            if(page.equals("info")){
                // performClick runs the same listener as a tap, so the title and web view are set
                // up as if the user had chosen the page.
                this.infoButton.performClick();
            }
            else if(page.equals("data")){
                this.dataButton.performClick();
            }
            else{
                // Any other page value makes view creation fail with this exception.
                throw new IllegalArgumentException("Page "+page+ "  does not exists");
            }
        }

		return rootView;
	}
	
	private void initLayout() {
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.about_fragment_buttons_layout);

		infoButton = (WhiteBackgroundButton) rootView.findViewById(R.id.about_fragment_info);
		infoButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
		infoButton.setBoldTitle(getResources().getString(R.string.about_fragment_info));
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // showContentOnWebview sets the title to the tag, and the next line then replaces
                // it with the string resource.
                showContentOnWebview("Impressum");
                ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.about_fragment_info);
			}
		});
		
		dataButton = (WhiteBackgroundButton) rootView.findViewById(R.id.about_fragment_data);
		dataButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
		dataButton.setBoldTitle(getResources().getString(R.string.about_fragment_data));
		dataButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                showContentOnWebview("Datenschutz");
                ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.about_fragment_data);
                // This listener makes the permissions button visible, and resetLayout hides it
                // again.
                if(permissionsButton != null) {
                    permissionsButton.setVisibility(View.VISIBLE);
                }
			}
		});

		permissionsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.permissions_settings);
		// The layout may lack this button, so each use of it is null-checked.
		if(permissionsButton != null) {
			permissionsButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
			permissionsButton.setBoldTitle(getResources().getString(R.string.settings_permissions));
			permissionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsPermissionsFragment fragment = new SettingsPermissionsFragment();
					mainActivity.addFragment(fragment);
				}
			});
		}

		webView = (SelfUpdatingWebView) rootView.findViewById(R.id.about_fragment_webview);
        
        // A non-empty tag means a page was open when the view was last built, so it is reopened;
        // any tag other than "Impressum" gets the privacy title.
        if (!"".equalsIgnoreCase(webViewTag)) {
            this.showContentOnWebview(this.webViewTag);
            ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle("Impressum".equals(this.webViewTag) ? R.string.about_fragment_info : R.string.about_fragment_data);
        }
        else {
            resetLayout();
        }
	}

    private void showContentOnWebview(String webViewTag) {
        // Folder under the app's external files directory that is passed to the self-updating load
        // below.
        File webViewFileLocation = new File(this.context.getExternalFilesDir(null) + "/web/");

        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(webViewTag);
        this.webViewTag = webViewTag;
        this.buttonsLayout.setVisibility(View.GONE);
        // Cache and history are cleared and caching is switched off, so content from an earlier
        // page or load is not reused.
        this.webView.clearCache(true);
        this.webView.clearHistory();
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File access is enabled so the web view can show pages from local files such as the
        // folder above.
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAllowContentAccess(true);
        final String baseUrl = ((StuttgartJourneyPlannerAppConfig)AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl;
        // The self-updating load is skipped when no base URL is configured. The file name is the
        // lower-cased tag, so "Impressum" gives "impressum.html", and lowering with Locale.ROOT
        // keeps the device language from changing it.
        if((baseUrl != null) && !"".equals(((StuttgartJourneyPlannerAppConfig)AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl)) {
            this.webView.loadUrl(((StuttgartJourneyPlannerAppConfig)AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl, 
                    webViewFileLocation, 
                    webViewTag.toLowerCase(Locale.ROOT) + ".html");
        }

        String url = "";
        if(webViewTag.equals("Impressum")){
            url = ((StuttgartJourneyPlannerAppConfig) AppConfig.getInstance()).About_Imprint_URL;
        }
        else if(webViewTag.equals("Datenschutz")){
            url = ((StuttgartJourneyPlannerAppConfig) AppConfig.getInstance()).About_Privacy_URL;
        }

        // A configured imprint or privacy URL is loaded after the self-updating load; an empty URL
        // leaves that load as the only one.
        if(!url.isEmpty()) {
            this.webView.loadUrl(url);
        }

        this.webView.setVisibility(View.VISIBLE);
        
        this.showingWebView = true;
    }

    private void resetLayout() {
        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.about_fragment_title);
        this.webViewTag = "";
        this.buttonsLayout.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.GONE);
		if(permissionsButton != null) {
			permissionsButton.setVisibility(View.GONE);
		}
        // Loading about:blank drops the last page so it does not show when the web view is made
        // visible again.
        this.webView.loadUrl("about:blank");

        this.showingWebView = false;        
    }
    
    @Override
    public boolean onBackPressed() {
        // Returns true when back closed a page and showed the button list, false when the list was
        // already showing.
        if(this.showingWebView) {
            this.resetLayout();
            return true;
        }
        else {
            return false;
        }
    }
}
