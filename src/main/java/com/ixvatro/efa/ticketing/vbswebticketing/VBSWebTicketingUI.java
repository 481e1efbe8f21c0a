/*
 * Builds this backend's settings category, showing a login or a logout entry depending on whether
 * an email is stored. The two entries replace each other in place. Logout clears and saves the
 * credentials, then adds a login entry. A successful login dialog removes the login entry and adds
 * a logout entry. Each new entry gets order 1, so the swapped entry takes the same slot within the
 * category.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

public class VBSWebTicketingUI extends MobileTicketingUI {
	private final VBSWebTicketing ticketing;
	private VBSWebTicketingSettings settings = null;
	public VBSWebTicketingUI(VBSWebTicketing ticketing,VBSWebTicketingSettings settings){
		this.ticketing = ticketing;
		this.settings = settings;
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(
			final Context context, PreferenceScreen parentScreen) {
		final MDVPreferenceCategory category = new MDVPreferenceCategory(context);
		// Tags the category with the backend's name.
		category.setMdvExtra(ticketing.getName());
		parentScreen.addPreference(category);
		category.setTitle(I18n.get("Settings_Ticketing.Title"));
		// Entries are ordered by the order values set on them rather than alphabetically.
		category.setOrderingAsAdded(true);
		
		Preference loginOrLogoutPref = null;
		if(this.ticketing.userIsAuthenticated()){
			loginOrLogoutPref = this.generateLogoutButton(category, context);
		}else{
			loginOrLogoutPref = this.generateLoginButton(category, context);
		}
		loginOrLogoutPref.setOrder(1);
		category.addPreference(loginOrLogoutPref);
		return category;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,
			Context context, final TicketDetailsViewCallback closeDelegate) {
		return null;
	}

	@Override
	public Dialog generateWelcomeView(Context context,final AuthenticatorCallback closeDelegate) {
		return null;
	}
	
	private Preference generateLogoutButton(final PreferenceCategory category,final Context context){
		Preference pref = new Preference(context);
		final Preference button = pref;
		button.setKey("VBSWebTicketingLogoutButton");
		button.setTitle(I18n.get("Settings_Ticketing.Logout"));
		// The "<user>" placeholder in the localized summary is replaced with the stored email.
		button.setSummary(I18n.get("Settings_Ticketing.LogoutSummary").replace("<user>", this.settings.getEmail()));
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clearing the email is enough to count as logged out, because userIsAuthenticated
				// checks only the email.
				settings.setEmail("");
				settings.setPassword("");
				settings.save();
				// The logout entry removes itself and is replaced by a newly built login entry
				// with its own click listener.
				category.removePreference(button);
				Preference loginButton = generateLoginButton(category, context);
				loginButton.setOrder(1);
				category.addPreference(loginButton);
				return true;
			}
		});
		return button;
	}
	private Preference generateLoginButton(final PreferenceCategory category,final Context context){
		Preference pref = new Preference(context);
		final Preference button = pref;
		button.setKey("VBSWebTicketingLoginButton");
		button.setTitle(I18n.get("Settings_Ticketing.Login"));
		button.setSummary(I18n.get("Settings_Ticketing.LoginSummary"));
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				VBSWebTicketingLoginDialog loginDialog = new VBSWebTicketingLoginDialog(context, settings, new VBSWebTicketingLoginDialog.LoginDialogListener() {
					@Override
		    		public void onDialogClosed(boolean success) {
						if(success){
							// The login entry is found by its fixed key, so the key set in
							// generateLoginButton must stay the same.
							Preference loginButton = category.findPreference("VBSWebTicketingLoginButton");
							category.removePreference(loginButton);
							Preference logoutButton = generateLogoutButton(category, context);
							logoutButton.setOrder(1);
							category.addPreference(logoutButton);
						}
					}
					@Override
					public void onError(String msg) {
						final String msgFinal = msg;
						// The toast is shown only when the context is a PreferenceActivity;
						// otherwise the error message is dropped.
						if(context instanceof PreferenceActivity){
							((PreferenceActivity)context).runOnUiThread(new Runnable() {
			    				@Override
			    				public void run() {
				    				Toast.makeText(context, msgFinal, Toast.LENGTH_LONG).show();
			    				}
			    			});
						}						
					}
				});
				loginDialog.show();
				return true;
			}
		});
		return button;
	}
}
