/*
 * Shows the page that explains user reports in the inherited WebView. onCreate, after
 * super.onCreate, sets the URL from AppConfig and the title from a string resource.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.os.Bundle;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.fragments.WebViewFragment;

/**
 * The page that explains user reports, from UserMessageInformation_URL.
 */
public class UserMessageInformationFragment extends WebViewFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setUrl(AppConfig.getInstance().UserMessageInformation_URL);
		setTitel(getResources().getString(R.string.user_messages_information_title));
	}
}
