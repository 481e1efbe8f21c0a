/*
 * Shows web content in a SelfUpdatingWebView. Options come from the setter and flag methods or
 * from the arguments bundle read in onCreate; a bundle value replaces an earlier setter call only
 * when its key is present. onResume configures the view each time it runs. When a url is set, it
 * is loaded and a WebViewClient routes links: PDFs go to a PdfViewerFragment, other links either
 * go to another app, are dropped, or load in place. Without a url, the page "<name>.html" is
 * loaded through the configured base url with the local web folder.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.SelfUpdatingWebView;

import java.io.File;

public class WebViewFragment extends SJPFragment
{
	private String title;
	private String name;
	private String url;
	private SelfUpdatingWebView webView;
	/**
	 * This is the "web" folder under the app's external files directory, passed with the page name
	 * to SelfUpdatingWebView.loadUrl.
	 */
	private File localRoot;

	private boolean allowJavaScript = false;
	private boolean allowDomStorage = false;
	/**
	 * Set only through denyNavigation(); no bundle key changes it.
	 */
	private boolean denyNavigation = false;

	public WebViewFragment()
	{
	}

	public void allowJavaScript()
	{
		this.allowJavaScript = true;
	}

	public void allowDomStorage()
	{
		this.allowDomStorage = true;
	}

	public void denyNavigation()
	{
		this.denyNavigation = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		if (bundle != null)
		{
			// Name is read with getSerializable, while the other keys use typed getters.
			if (bundle.containsKey("Name"))
				this.name = (String)bundle.getSerializable("Name");

			if (bundle.containsKey("Title"))
				this.title = bundle.getString("Title");

			if (bundle.containsKey("Url"))
				this.url = bundle.getString("Url");

			if (bundle.containsKey("AllowJavaScript"))
				this.allowJavaScript = bundle.getBoolean("AllowJavaScript");

			if (bundle.containsKey("AllowDomStorage"))
				this.allowDomStorage = bundle.getBoolean("AllowDomStorage");
		}

		// This relies on the context field of SJPFragment being set by the time onCreate runs.
		this.localRoot = new File(this.context.getExternalFilesDir(null)+"/web/");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate layout
		this.rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		this.webView = (SelfUpdatingWebView)this.rootView.findViewById(R.id.web_view);

		if (this.title!=null && !this.title.isEmpty())
			((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(this.title);

		return this.rootView;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTitel(String title)
	{
		this.title = title;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Cache and history are cleared and caching is turned off on every resume, so each visit
		// loads the page fresh.
		this.webView.clearCache(true);
		this.webView.clearHistory();
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webView.getSettings().setJavaScriptEnabled(this.allowJavaScript);
		this.webView.getSettings().setDomStorageEnabled(this.allowDomStorage);

		if (this.url!=null && !this.url.isEmpty())
		{
			this.webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// A link whose whole string ends in "pdf" always opens the PDF viewer, even
					// when navigation is denied. A non-network link, such as mailto:, goes to an
					// ACTION_VIEW intent unless navigation is denied. With navigation denied, any
					// other link is dropped.
					if (WebViewFragment.this.denyNavigation || !URLUtil.isNetworkUrl(url) || url.endsWith("pdf"))
					{
						if (url.endsWith("pdf"))
						{
							PdfViewerFragment pdfViewerFragment = new PdfViewerFragment();
							Bundle b = new Bundle();
							b.putString("Url", url);
							pdfViewerFragment.setArguments(b);
							mainActivity.addFragment(pdfViewerFragment);

							return true;
						}
						if (!WebViewFragment.this.denyNavigation)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try
							{
								// If no app can handle the intent, the catch below swallows the
								// exception and the link is ignored.
								startActivity(intent);
							}
							catch (ActivityNotFoundException e)
							{
								// no app can open this link; it is dropped
							}
						}
						return true;
					}

					// A network link that is not a PDF, with navigation allowed, stays in this
					// view.
					view.loadUrl(url);
					return false;
				}
			});

			this.webView.loadUrl(this.url);
		}
		else if (!(((StuttgartJourneyPlannerAppConfig)AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl == null) &&
				 !"".equals(((StuttgartJourneyPlannerAppConfig)AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl))
		{
			this.webView.loadUrl(((StuttgartJourneyPlannerAppConfig)AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl, this.localRoot, this.name.toLowerCase()+".html");
		}
	}
}
