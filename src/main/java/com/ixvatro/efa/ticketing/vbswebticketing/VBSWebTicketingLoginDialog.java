/*
 * Builds a login dialog in code, with email and password fields, login and cancel buttons, and two
 * buttons that open shop pages in a browser. Login checks that both fields are filled, then sends
 * a login request. On success it saves the credentials, dismisses the dialog and reports
 * onDialogClosed(true). A failure is turned into a localized message passed to onError, and the
 * dialog stays open for another try. Back press and cancel both report onDialogClosed(false), and
 * each call on the listener is guarded against null.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingLoginRequest;

public class VBSWebTicketingLoginDialog {
	/**
	 * onError may fire several times while the dialog stays open; onDialogClosed signals that the
	 * user left the dialog or logged in.
	 */
	public interface LoginDialogListener{
		public void onError(String message);
		public void onDialogClosed(boolean success);
	}
	private final String LOG_TAG = VBSWebTicketingLoginDialog.class.getSimpleName();
	private final Context context;
	private final LoginDialogListener listener;
	private VBSWebTicketingSettings settings = null;
	
	private static final String URL_REGISTER = "https://www.ticketshop.example/shop/customer/account/create/?___store=mobil";
	private static final String URL_LOSTPASSWORD = "https://www.ticketshop.example/shop/customer/account/forgotpassword/";
	
	public VBSWebTicketingLoginDialog(Context context,VBSWebTicketingSettings settings,LoginDialogListener listener){
		this.context = context;
		this.settings = settings;
		this.listener = listener;
	}
	
	public void show(){
		// custom dialog
		final Dialog dialog = new Dialog(context){
			@Override
			public void onBackPressed() {
				if(listener != null){
					listener.onDialogClosed(false);
				}
				super.onBackPressed();
			}
		};
		dialog.setTitle(R.string.login);
		
		LinearLayout container = new LinearLayout(context);
		container.setBackgroundColor(Color.WHITE);
		container.setOrientation(LinearLayout.VERTICAL);
		// getDimension returns pixels as a float; the cast truncates it for setPadding.
		int margin = (int)context.getResources().getDimension(R.dimen.container_margin);
		container.setPadding(margin, margin, margin, margin);
		
		TextView text = new TextView(context);
		text.setText(R.string.handy_ticket_register_hint);
		container.addView(text);
		
		text = new TextView(context);
		text.setText(R.string.handy_ticket_prefs_phone_title);
		container.addView(text);
		
		final EditText email = new EditText(context);
		email.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setHint(R.string.username);
		container.addView(email);
		
		text = new TextView(context);
		text.setText(R.string.handy_ticket_prefs_pin_title);
		container.addView(text);
		
		final EditText password = new EditText(context);
		password.setHint(R.string.password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		container.addView(password);
		
		text = new TextView(context);
		text.setText(R.string.handy_ticket_prefs_alwaysloggedin_hint);
		container.addView(text);

		
		Button button = new Button(context);
		container.addView(button);
		button.setText(R.string.login);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MDVLogger.v(LOG_TAG, "Logging in...");
				// An empty email stops the attempt with a message, and no request is sent.
				if((email.getText().toString() == null || email.getText().toString().equals("")) && listener != null){
					listener.onError(I18n.get("Error_Ticketing.NoUsername"));
					return;
				}
				if((password.getText().toString() == null || password.getText().toString().equals("")) && listener != null){
					listener.onError(I18n.get("Error_Ticketing.NoPassword"));
					return;
				}
				
				// The field contents are read again inside the success handler, so they are the
				// values at that later moment.
				VBSTicketingLoginRequest request = new VBSTicketingLoginRequest(email.getText().toString(), password.getText().toString(), new VBSTicketingLoginRequest.VBSTicketingLoginListener() {
					@Override
					public void onSuccess() {
						MDVLogger.v(LOG_TAG, "Login successful!");
						// Credentials are stored only after the server accepted them, so a failed
						// attempt leaves the saved settings unchanged.
						if(settings != null){
							settings.setEmail(email.getText().toString());
							settings.setPassword(password.getText().toString());
							
							settings.save();
						}
						// The dialog is dismissed before the listener is told of success, so a
						// purchase started from there runs with the dialog already gone.
						dialog.dismiss();
						if(listener != null){
							listener.onDialogClosed(true);
						}							
					}
					@Override
					public void onFailure(int responseCode, String message) {
						MDVLogger.v(LOG_TAG, "Login failed!");
						MDVLogger.d(LOG_TAG, "ErrorCode:" + responseCode + " Message:" + message);
						String errorText = null;
						// The order of checks matters. -2 gives no connection, and -3 or 400–499
						// give the client-error header. Any code of 500 or more gives the
						// server-error header, -4 a parse error, and 1 and 2 parameter errors.
						// Every other code, for example 0 or -1, gives the generic header. For
						// example, 404 gives the 4xx text and 503 the 5xx text.
						if (responseCode == -2) {
							// no connection
							errorText = context.getResources().getString(R.string.error_no_connection_to_server_header);
						} else if (responseCode == -3 || (responseCode >= 400 && responseCode < 500)) {
							errorText = context.getResources().getString(R.string.error_http4xx_header);
						} else if (responseCode >= 500) {
							errorText = context.getResources().getString(R.string.error_http5xx_header);
						} else if (responseCode == -4) {
							// response could not be parsed
							errorText = I18n.get("Error_Parsing.Header");
						} else if (responseCode == 1) {
							errorText = I18n.get("Error_Ticketing.PARAMETER_WRONG");
						} else if (responseCode == 2) {
							errorText = I18n.get("Error_Ticketing.PARAMETER_MISSING");
						} else{
							errorText = context.getResources().getString(R.string.error_http0_header);
						}
						// The message goes only to the listener; the dialog itself shows no error.
						if(listener != null){
							listener.onError(errorText);
						}						
					}
				});
				// The request is asynchronous; the click handler returns at once, and the login
				// buttons stay usable meanwhile.
				request.start();
			}
		});
		
		button = new Button(context);
		button.setText(R.string.cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
					if(listener != null){
						listener.onDialogClosed(false);
					}
				} catch (Exception ex) {
				}
			}
		});
		container.addView(button);				
		
		button = new Button(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 40-pixel top margin sets the account buttons apart from login and cancel.
		params.setMargins(0, 40, 0, 0);
		button.setLayoutParams(params);
		button.setText(R.string.handy_ticket_prefs_newregister);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Hands the registration page to whichever app handles a view intent; the dialog
				// stays open underneath.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);     
		        i.setData(Uri.parse(URL_REGISTER));
		        context.startActivity(i);
			}
		});
		container.addView(button);
		
		button = new Button(context);
		button.setText(R.string.handy_ticket_prefs_lostPin);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);     
		        i.setData(Uri.parse(URL_LOSTPASSWORD));
		        context.startActivity(i);
			}
		});
		container.addView(button);
		
		// The ScrollView keeps every field and button reachable on small screens or with the
		// keyboard open.
		ScrollView scroller = new ScrollView(context);
		scroller.addView(container);
		dialog.setContentView(scroller);
		dialog.show();
	}
	
}
