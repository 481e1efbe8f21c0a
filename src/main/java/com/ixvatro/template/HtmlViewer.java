/*
 * Shows a web page or embedded HTML passed in the intent extras, with an optional action-bar
 * label. A custom WebViewClient hands tel:, mailto: and PDF links to external apps. When an HTML
 * page fails to load, it blanks the view and shows a no-connection dialog, and it cancels loads
 * with any of the listed certificate errors. showHint builds that dialog on the UI thread.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.ContextProvider;

public class HtmlViewer extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // disable titlebar for this activity
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.html_viewer);
	
		// display page
		this.webView = (WebView) this.findViewById(R.id.web_view);
		// JavaScript is enabled for every page this viewer loads.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(final WebView view, final int errorCode,
					final String description, final String failingUrl) {
				// Only failing URLs that end in .html get the dialog; a failing image or script
				// keeps the default handling.
				if (failingUrl.endsWith(".html")) {
					HtmlViewer.this.webView.loadUrl("about:blank");
					HtmlViewer.this.showHint(
						ContextProvider.getInstance().getContext().getResources().getString(R.string.error_no_connection_to_server_header),
						ContextProvider.getInstance().getContext().getResources().getString(R.string.error_no_connection_to_server_description));
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
			
			@Override
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler, final SslError error) {
				// reject any certificate problem
				if(error.hasError(SslError.SSL_EXPIRED)
						|| error.hasError(SslError.SSL_IDMISMATCH)
						|| error.hasError(SslError.SSL_INVALID)
						|| error.hasError(SslError.SSL_NOTYETVALID)
						|| error.hasError(SslError.SSL_UNTRUSTED)
						|| error.hasError(SslError.SSL_DATE_INVALID)) {
					handler.cancel();
				} else {
					handler.proceed();
				}
			}
			
			
			
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String nextUrl) {
				// These links are opened through an external app, and true is returned so the web
				// view does not load them itself.
				if (nextUrl.startsWith("tel:")||nextUrl.startsWith("mailto:")||nextUrl.endsWith(".pdf")) {
					final Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl));
					try {
						HtmlViewer.this.startActivity(callIntent);
					} catch (final ActivityNotFoundException e) {
						// no app can open this link; it is dropped
					}
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, nextUrl);
				}
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
			}
		});
		// we support different kinds of loading: 'pageToDisplay' with URL to load,
		// 'htmlToDisplay' with embedded HTML.
		String pageToDisplay = this.getIntent().getExtras().getString("pageToDisplay");
		// The intent must carry extras, or these lookups throw. pageToDisplay wins over
		// htmlToDisplay, and with neither set the view stays empty.
		if (pageToDisplay != null) {
			this.webView.loadUrl(pageToDisplay); 
		} else {
			final String html = this.getIntent().getExtras().getString("htmlToDisplay");
			if (html != null) {
				// The HTML is loaded as UTF-8 text/html with no base or history URL.
				this.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
		}		
		
		// set label
		final String label = this.getIntent().getExtras().getString("label");		
		final LinearLayout rootView = (LinearLayout)this.findViewById(R.id.html_screen_root);
		this.actionBarController = new ActionBarController(rootView,
				R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		// The action bar is cleared before the optional label is set, so no leftover actions
		// remain.
		this.actionBarController.clear();
		if (label != null) {
			this.actionBarController.setText(label);
		}
		
	}
	
	protected void showHint(final String title, final String message) {
		// switch to UI thread to display dialog
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(HtmlViewer.this).setTitle(title).setMessage(message).setPositiveButton(ContextProvider.getInstance().getContext().getResources().getString(R.string.ok), null).create().show();
			}
		});
	}

	private WebView webView;

	protected ActionBarController actionBarController;
}
