/*
 * Shows a web feedback form in the WebView inherited from WebViewFragment, with JavaScript and DOM
 * storage on, and can append URL-encoded device details from the fragment arguments to its URL.
 * setUrl keeps the plain URL so that onCreate can build the longer one from it, so the URL must be
 * set before onCreate or nothing is appended. File uploads go through a WebChromeClient that
 * starts the system picker. onActivityResult then hands the picked files back to the page, and
 * filePathCallback holds the waiting callback between the two.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Feedback web form. The device details in FEEDBACK_ADD_INFO are sent after the URL when
 * Feedback_URL_Send_Specs is set, and the form may attach files from the device.
 */
public class FeedbackWebViewFragment extends WebViewFragment
{
	public static final String FEEDBACK_ADD_INFO = "FEEDBACK_ADD_INFO";
	/**
	 * Request code that lets onActivityResult tell the picker's answer apart from other results.
	 */
	private static final int FILE_CHOOSER_REQUEST = 0xFB;

	/**
	 * URL as given, without details, so that onCreate always appends to the plain form.
	 */
	private String baseUrl;
	/**
	 * The page's waiting callback, set only between onShowFileChooser and the matching result.
	 */
	private ValueCallback<Uri[]> filePathCallback;

	@Override
	public void setUrl(String url)
	{
		this.baseUrl = url;
		super.setUrl(url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		allowJavaScript();
		allowDomStorage();
		setTitel(getResources().getString(R.string.navigation_drawer_item_feedback));

		String addInfo = getArguments() != null ? getArguments().getString(FEEDBACK_ADD_INFO) : null;
		if (addInfo != null && this.baseUrl != null && AppConfig.getInstance().Feedback_URL_Send_Specs)
		{
			try
			{
				// The details follow the URL with no separator, so the configured URL must end
				// where the value belongs, e.g. "...?specs=" plus "Android 14" gives
				// "...?specs=Android+14".
				super.setUrl(this.baseUrl + URLEncoder.encode(addInfo, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				// On failure the plain URL set by setUrl stays in use.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		WebView webView = view.findViewById(R.id.web_view);
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params)
			{
				// An earlier callback that is still unanswered gets null, as if cancelled, before
				// it is replaced.
				if (filePathCallback != null)
					filePathCallback.onReceiveValue(null);
				filePathCallback = callback;
				startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
				// True tells the WebView that the chooser is handled and the callback will be
				// answered later.
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null)
		{
			// parseResult gives null when the picker was cancelled; the field is then cleared so a
			// later result cannot answer twice.
			filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			filePathCallback = null;
		}
	}
}
