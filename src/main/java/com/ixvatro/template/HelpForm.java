/*
 * Shows the help and info screen: a web view with a configured or bundled info page, a button that
 * opens the online help URL in a browser, and a button that composes a support mail. Each of these
 * elements is hidden when its AppConfig value is null. Analytics starts in onCreate only when a
 * tracking code is configured and stops in onDestroy, while onResume reports the help-form state
 * to the state manager.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.StateManager;

public class HelpForm extends Activity {

	private static final String STATE_HELP_FORM = "Help.Form";
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content is set, which is why this comes
		// before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // disable titlebar for this activity
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.info_screen);

		final String url = AppConfig.getInstance().HelpForm_OnlineHelpURL;
		this.onlineHelpButton = (Button) this.findViewById(R.id.help_form_online_help);
		// The listener is attached even when url is null; the button is then hidden below so it
		// cannot be pressed.
		this.onlineHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
		        final Intent browseIntent = new Intent(Intent.ACTION_VIEW);
		        browseIntent.setData(Uri.parse(url));
		        HelpForm.this.startActivity(browseIntent);
			}
		});
		if (url == null) {
			this.onlineHelpButton.setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.help_form_intro1)).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.help_form_intro2)).setVisibility(View.GONE);
		}
		
		this.submitButton = (Button) this.findViewById(R.id.help_form_submit_question);
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConfig.getInstance().HelpForm_SupportEmail });
				final String subjectHeader = AppConfig.getInstance().HelpForm_SupportEmail_Header;
				// Without a configured header, the subject defaults to "[Support] ", then the app
				// name, then " (Android)".
				intent.putExtra(Intent.EXTRA_SUBJECT, 
						subjectHeader != null ? subjectHeader : ("[Support] "+HelpForm.this.getResources().getString(R.string.app_name)+" (Android)"));

				HelpForm.this.startActivity(Intent.createChooser(intent, "Send mail..."));				}
		});
		if (AppConfig.getInstance().HelpForm_SupportEmail == null) {
			this.submitButton.setVisibility(View.GONE);
		}
		
		this.webView = (WebView) this.findViewById(R.id.web_view);
		if (AppConfig.getInstance().HelpForm_Info_URL != null) {
			this.webView.loadUrl(AppConfig.getInstance().HelpForm_Info_URL);
		} else {
			// This is the fallback page bundled in the app's assets.
			this.webView.loadUrl("file:///android_asset/info.html");
		}
		
		// hook in google analytics
		final String uaCode = AppConfig.getInstance().GoogleAnalytics_UA;
		// An empty code counts as none, so analytics starts only for a non-empty value.
		if (uaCode != null && uaCode.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(uaCode, this.getApplication());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final StateManager stateManager = StateManager.getInstance();
		// Each time the screen comes to the front, the state manager is switched to the help-form
		// state.
		stateManager.changeToState(STATE_HELP_FORM);
		
		this.webView.requestFocus();
	}
	
	private WebView webView;
	private Button onlineHelpButton;
	private Button submitButton;    
}
