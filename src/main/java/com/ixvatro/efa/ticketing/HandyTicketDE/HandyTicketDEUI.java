/*
 * Builds the Android screens for one mobile-ticketing backend: a settings category whose login,
 * logout, account-balance and network-choice entries are swapped as the user's activation state
 * changes, a shopping-cart disclaimer, a ticket detail view with a decoded barcode image, and a
 * first-run login dialog. Login and logout go through handyTicketDE's activateMobile and
 * deactivateMobile, and their callbacks rebuild the preference entries, which are found by fixed
 * keys and placed by order values 1 to 3. The settings object holds the phone number, PIN and
 * selected network id. The network pickers and findKvpId share selectedConfigName, so a picker
 * must set it before findKvpId is read.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.AccountBalanceRequest;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one settings object and one provider instance, both passed in at construction. The builder
 * methods read and write these two fields rather than keeping their own copies, so a change saved
 * from one screen is visible to the others.
 */
public class HandyTicketDEUI extends MobileTicketingUI
{
	/**
	 * The stored selected network value is used as the key into HandyTicketDETrafficNetworkConfigs
	 * and is compared with each config's kvpId, so it is expected to be a kvp id.
	 */
	HandyTicketDESettings settings = null;
	HandyTicketDE handyTicketDE = null;
	
	
	
	/**
	 * Holds the picker dialog most recently shown by either network picker. The item click
	 * handlers reach the dialog through this field because they are created before the dialog
	 * exists.
	 */
	Dialog trafficNetworkSelectionDialog;
	/**
	 * Display name of the network picked in a picker. findKvpId turns it back into an id by
	 * matching it against the config names.
	 */
	private String selectedConfigName;
	
	
	/**
	 * LinearLayout that draws a black 2-pixel outline over its own drawing after the normal onDraw
	 * has run.
	 */
	class BorderedLinearLayout extends LinearLayout
	{
		Paint strokePaint = new Paint();

		public BorderedLinearLayout(Context context)
		{
			super(context);
			init();
		}

		protected void init()
		{
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2f);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			Rect rec = canvas.getClipBounds();
			// The stroke is centred on the rectangle edge, so an edge at x=1 with width 2 covers
			// pixels 0 to 2 and stays inside the clip. An edge at 0 would lose half the line.
			Rect newRect = new Rect(1, 1, rec.right-1, rec.bottom-1);
			canvas.drawRect(newRect, strokePaint);
		}
	}

	
	
	public HandyTicketDEUI(HandyTicketDESettings settings, HandyTicketDE handyTicketDE)
	{
		this.settings = settings;
		this.handyTicketDE = handyTicketDE;
	}
	
	
	/**
	 * Adds a label and a button showing the persisted network's icon and name. Clicking the button
	 * opens a scrollable list of every configured network name. Choosing a name only updates
	 * selectedConfigName and the button; nothing is written to settings here.
	 */
	protected void addUserSelectableTrafficNetworks(final Context context, final LinearLayout layout)
	{
		final Button tnSelectorButton;

		TextView desc = new TextView(context);
		desc.setText(R.string.trafficNetwork);
		layout.addView(desc);

		List<String> names = new ArrayList<String>();

		//collect traffic network names
		for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
			names.add(tn.name);
		// Sorting shows the names alphabetically, whatever order the config map yields them in.
		Collections.sort(names);

		//get persisted trafficNetwork config, save selectedConfigName
		AppConfig.HandyTicketDETrafficNetworkConfig ttnp = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork());
		// Setting the name now lets findKvpId return the persisted network even if the picker is
		// never opened. The stored network id must be a key in the config map, or ttnp is null
		// here.
		selectedConfigName = ttnp.name;


		tnSelectorButton = new Button(context);
		// The icon goes on the left and the arrow on the right. findTrafficNetworkIcon returns 0
		// for an unknown name, and 0 means no drawable in that slot.
		tnSelectorButton.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(selectedConfigName), 0, R.drawable.arrows_down, 0);
		tnSelectorButton.setText(ttnp.name);
		
		tnSelectorButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.trafficNetwork);


				ScrollView sv = new ScrollView(context);
				LinearLayout tnListLayout = new LinearLayout(context);
				tnListLayout.setOrientation(LinearLayout.VERTICAL);
				sv.addView(tnListLayout);
				builder.setView(sv);
				
				// Uses the sorted list built once when the button was created, so the same names
				// appear every time the dialog opens.
				for (final String name : names)
				{
					TextView tv = new TextView(context);
					tv.setText(name);
					tv.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(name), 0, 0, 0);
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					
					tv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The clicked name is accepted only if a config with that name still
							// exists. If none matches, nothing changes, but the dialog is still
							// dismissed below.
							for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
							{
								if (tn.name.equals(name))
								{
									selectedConfigName = name;
									tnSelectorButton.setText(selectedConfigName);
									tnSelectorButton.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(selectedConfigName), 0, R.drawable.arrows_down, 0);
									break;
								}
							}

							// Any exception from dismiss is swallowed, so an item click never
							// throws out of the handler.
							if (trafficNetworkSelectionDialog != null)
								try
								{
									trafficNetworkSelectionDialog.dismiss();
								}
								catch (Exception exc)
								{
								}
						}
					});
					
					tnListLayout.addView(tv);
					tnListLayout.addView(UIHelper.generateSeparatorView(context));
				}
				
				// Stored in the shared field so the item handlers created above can dismiss it.
				trafficNetworkSelectionDialog = builder.create();
				trafficNetworkSelectionDialog.show();
			}
		});

		layout.addView(tnSelectorButton);
	}
	
	/**
	 * Scans the configs linearly and returns the kvpId of the first one whose name equals
	 * selectedConfigName. If no name matches, for example when selectedConfigName is still null,
	 * it falls back to the persisted network id.
	 */
	private String findKvpId()
	{
		for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
			if (tn.name.equals(selectedConfigName))
				return tn.kvpId;
		
		return settings.getUserSelectedTrafficNetwork();
	}
	
	/**
	 * Returns the icon resource of the first config with the given name, or 0 when none matches.
	 */
	private int findTrafficNetworkIcon(String name)
	{
		for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
			if (tn.name.equals(name))
				return tn.iconResId;
		
		return 0;
	}

	/**
	 * Creates the balance entry and starts an AccountBalanceRequest at once, before the caller
	 * adds the entry to a category. The summary is filled in only when a non-null balance arrives;
	 * otherwise it stays unset.
	 */
	private Preference generateAccountBalanceButton(final PreferenceCategory category, final Context context)
	{
		// Get account balance
		final Preference accountBalanceButton = new Preference(context);
		accountBalanceButton.setKey("HandyTicketDEAccountBalanceButton");
		accountBalanceButton.setTitle(R.string.handy_ticket_prefs_account_title);
		
		
		AccountBalanceRequest req = new AccountBalanceRequest(settings, new IHttpListener()
		{
			
			@Override
			public void onResponseReceived(HttpRequest request)
			{
				String accountBalance = ((AccountBalanceRequest)request).getAccountBalance();

				if (accountBalanceButton != null && accountBalance != null)
				{
					// The template's $ACCOUNT_BALANCE$ token is replaced with the returned text.
					// If the template has no such token, String.replace leaves it unchanged.
					String accountBalanceSummary = context.getString(R.string.handy_ticket_prefs_accountbalance_summary).replace("$ACCOUNT_BALANCE$", accountBalance);
					accountBalanceButton.setSummary(accountBalanceSummary);
				}
			}
			
			// No handling for partial content or abort, so an aborted request leaves the summary
			// unset.
			@Override
			public void onContentUpdate(HttpRequest request)
			{
				
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				
			}
		});
		
		req.start();
		return accountBalanceButton;
	}

	/**
	 * Builds the entry that shows the current network in its summary. Clicking it opens a sorted
	 * picker. Picking a network persists its id, notifies TicketingManager and rebuilds the logout
	 * entry, because the logout entry's summary also names the network.
	 */
	private Preference generateChooseNetworkButton(final PreferenceCategory category, final Context context)
	{
		// Choose network button
		final Preference chooseNetworkButton = new Preference(context);
		chooseNetworkButton.setKey("HandyTicketDEChooseNetworkButton");
		chooseNetworkButton.setTitle(R.string.handy_ticket_prefs_trafficnetwork);
		String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
		// The stored network id must be a key in the config map, or get returns null and .name
		// fails.
		summary = summary.replace("$TRAFFIC_NETWORK$", AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork()).name);
		chooseNetworkButton.setSummary(summary);

		chooseNetworkButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				

				List<String> names = new ArrayList<String>();

				//collect traffic network names
				for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
					names.add(tn.name);
				Collections.sort(names);


				//get persisted trafficNetwork config
				AppConfig.HandyTicketDETrafficNetworkConfig ttnp = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork());
				// Reset from the stored setting each time the dialog opens, so the picker starts
				// from the persisted network and not from a choice left by another picker.
				selectedConfigName = ttnp.name;




				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.trafficNetwork);

				ScrollView sv = new ScrollView(context);
				LinearLayout tnListLayout = new LinearLayout(context);
				tnListLayout.setOrientation(LinearLayout.VERTICAL);
				sv.addView(tnListLayout);
				builder.setView(sv);

				for (final String name : names)
				{
					TextView tv = new TextView(context);
					tv.setText(name);
					tv.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(name), 0, 0, 0);
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_VERTICAL);

					tv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
							{
								if (tn.name.equals(name))
								{
									// Must be set before findKvpId is called below, because
									// findKvpId reads this field to turn the name into a kvp id.
									selectedConfigName = name;
									
									String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
									summary = summary.replace("$TRAFFIC_NETWORK$", name);
									chooseNetworkButton.setSummary(summary);

									// Example: choosing a name whose config has kvpId "X" stores
									// "X" as the selected network. The following save() writes it
									// before trafficNetworkChanged runs.
									settings.setUserSelectedTrafficNetwork(findKvpId());
									settings.save();
									TicketingManager.getInstance().trafficNetworkChanged(context);
									GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.ShowAvailableTickets", true);

									//must update logout button's summary
									Preference oldLogoutButton = category.findPreference("HandyTicketDELogoutButton");
									category.removePreference(oldLogoutButton);
									Preference logoutButton = generateLogoutButton(category, context);
									logoutButton.setOrder(1);
									category.addPreference(logoutButton);
									break;
								}
							}

							if (trafficNetworkSelectionDialog != null)
								try
								{
									trafficNetworkSelectionDialog.dismiss();
								}
								catch (Exception exc)
								{
								}
						}
					});

					tnListLayout.addView(tv);
					tnListLayout.addView(UIHelper.generateSeparatorView(context));
				}

				trafficNetworkSelectionDialog = builder.create();
				trafficNetworkSelectionDialog.show();
				
				return true;
			}
		});
		
		return chooseNetworkButton;
	}
	
	
	
	/**
	 * Builds the login entry. Its dialog collects a phone number and PIN, saves them, and then
	 * runs startLoginProcess, which swaps this entry for the logout entry on success.
	 */
	private Preference generateLoginButton(final PreferenceCategory category, final Context context)
	{
		final Preference loginButton = new Preference(context);
		loginButton.setKey("HandyTicketDELoginButton");
		loginButton.setTitle(R.string.login);
		loginButton.setSummary(R.string.handy_ticket_prefs_register_summary);
		
		loginButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				LinearLayout layout = new LinearLayout(context);
				layout.setBackgroundColor(Color.WHITE);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(10,10,10,10);
				
				TextView hint3 = new TextView(context);
				hint3.setText(R.string.handy_ticket_register_hint);
				layout.addView(hint3);
				
				TextView phoneLabel = new TextView(context);
				phoneLabel.setText(R.string.handy_ticket_prefs_phone_title);
				layout.addView(phoneLabel);
				
				final EditText numberEdit = new EditText(context);
				numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				numberEdit.setHint(R.string.handy_ticket_prefs_phone_summary);
				
				// A stored phone number is pre-filled, so a returning user only needs to confirm
				// it.
				if (settings.getMsisdn() != null && settings.getMsisdn().length() > 0)
				{
					numberEdit.setText(settings.getMsisdn());
				}
				
				layout.addView(numberEdit);
				
				TextView pinLabel = new TextView(context);
				pinLabel.setText(R.string.handy_ticket_prefs_pin_title);
				layout.addView(pinLabel);
				
				final EditText pinEdit = new EditText(context);
				pinEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				pinEdit.setHint(R.string.handy_ticket_prefs_pin_summary);
				
				if (settings.getPin() != null && settings.getPin().length() > 0)
				{
					// When a PIN is stored, the field shows a fixed mask instead of the real PIN.
					// The login handler treats an unchanged mask as "keep the stored PIN".
					pinEdit.setText("*****");
				}
				
				layout.addView(pinEdit);
				
				TextView hint2 = new TextView(context);
				hint2.setText(R.string.handy_ticket_prefs_alwaysloggedin_hint);
				layout.addView(hint2);
				
				// The register and lost-PIN buttons appear only when their URLs are configured.
				// Each opens its URL with an ACTION_VIEW intent.
				if (AppConfig.getInstance().HandyTicketDERegisterNewUserUrl != null)
				{
					Button newRegisterButton = new Button(context);
					newRegisterButton.setText(R.string.handy_ticket_prefs_newregister);
					newRegisterButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String url = AppConfig.getInstance().HandyTicketDERegisterNewUserUrl;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							context.startActivity(i);
						}
					});
					layout.addView(newRegisterButton);
				}
				

				if (AppConfig.getInstance().HandyTicketDELostPinUrl != null)
				{
					Button forgetPinButton = new Button(context);
					forgetPinButton.setText(R.string.handy_ticket_prefs_lostPin);
					forgetPinButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String url = AppConfig.getInstance().HandyTicketDELostPinUrl;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							context.startActivity(i);
						}
					});
					layout.addView(forgetPinButton);
				}
				
				ScrollView s = new ScrollView(context);
				s.addView(layout);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.handy_ticket_de);
				builder.setView(s);
				builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String phoneNumber = numberEdit.getText().toString();
						String pin = pinEdit.getText().toString();
						settings.setMsisdn(phoneNumber);
						// Example: with stored PIN "1234", leaving "*****" keeps "1234", and
						// typing "5678" stores "5678". With no stored PIN, whatever is typed is
						// stored, even the mask text itself.
						if (!pin.equals("*****") || settings.getPin() == null || settings.getPin().length() == 0)
							settings.setPin(pin);
						
						// Credentials are saved before activation starts, so a failed activation
						// still keeps the entered values.
						settings.save();
						
						startLoginProcess(category, context);
					}
				});
				// Cancel only closes the dialog; nothing is written to settings.
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
				
				return true;
			}
		});
		
		return loginButton;
	}

	
	/**
	 * Builds the logout entry, whose summary names the network and phone number. Clicking it calls
	 * deactivateMobile. On success the login entry is put back at order 1, the network chooser is
	 * disabled and the balance entry is removed.
	 */
	private Preference generateLogoutButton(final PreferenceCategory category, final Context context)
	{
		final Preference logoutButton = new Preference(context);
		logoutButton.setKey("HandyTicketDELogoutButton");
		logoutButton.setTitle(R.string.handy_ticket_prefs_logout);
		String summary = context.getString(R.string.handy_ticket_prefs_logout_summary);
		summary = summary.replace("$TRAFFIC_NETWORK$", AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork()).name);
		// getMsisdn must be non-null here, because String.replace throws on a null replacement.
		summary = summary.replace("$MSISDN$", settings.getMsisdn());
		logoutButton.setSummary(summary);
		
		logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				handyTicketDE.deactivateMobile(new AuthenticatorCallback()
				{
					@Override
					public void onUserDeactivated()
					{
						// Remove logout button
						category.removePreference(logoutButton);
						
						// Add login button
						Preference loginButton = generateLoginButton(category, context);
						loginButton.setOrder(1);
						category.addPreference(loginButton);
						
						// Disable choose network button
						Preference chooseNetworkButton = category.findPreference("HandyTicketDEChooseNetworkButton");
							if (chooseNetworkButton != null)
							chooseNetworkButton.setEnabled(false);
						
						// Remove account balance button
						Preference accountBalanceButton = category.findPreference("HandyTicketDEAccountBalanceButton");
						if (accountBalanceButton != null)
							category.removePreference(accountBalanceButton);
					}
				});
				
				return true;
			}
		});
		
		return logoutButton;
	}
	
	
	/**
	 * The category is added to the root screen before its entries. The explicit order values (1
	 * for login or logout, 2 for balance, 3 for network) keep the entries in that order when they
	 * are later removed and re-added by the login and logout handlers.
	 */
	@Override
	public PreferenceCategory generatePreferenceCatgory(final Context context, PreferenceScreen rootScreen)
	{
		MDVPreferenceCategory preferenceCategory = new MDVPreferenceCategory(context);
		preferenceCategory.setMdvExtra(handyTicketDE.getName());
		rootScreen.addPreference(preferenceCategory);
		preferenceCategory.setTitle(R.string.handy_ticket_de);
		preferenceCategory.setOrderingAsAdded(true);
		
		Preference loginOrLogoutButton = null;
		
		// A balance entry, and with it a balance request, is created only for an authenticated
		// user.
		if (handyTicketDE.userIsAuthenticated())
		{
			loginOrLogoutButton = generateLogoutButton(preferenceCategory, context);
			
			Preference accountBalanceButton = generateAccountBalanceButton(preferenceCategory, context);
			accountBalanceButton.setOrder(2);
			preferenceCategory.addPreference(accountBalanceButton);
		}
		else
		{
			loginOrLogoutButton = generateLoginButton(preferenceCategory, context);
		}
		loginOrLogoutButton.setOrder(1);
		preferenceCategory.addPreference(loginOrLogoutButton);
		
		// The network chooser exists only when the config allows network changes. It starts
		// disabled while logged out, and startLoginProcess enables it after activation.
		if (AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange == true)
		{
			Preference chooseNetworkButton = generateChooseNetworkButton(preferenceCategory, context);
			if (!handyTicketDE.userIsAuthenticated())
				chooseNetworkButton.setEnabled(false);
			chooseNetworkButton.setOrder(3);
			preferenceCategory.addPreference(chooseNetworkButton);
		}
		
		return preferenceCategory;
	}
	
	
	/**
	 * Builds the disclaimer block: an optional app-supplied layout, fallback text, a terms line
	 * with the selected network's terms link, and an account status view. A balance request then
	 * appends the balance to the status view.
	 */
	@Override
	public LinearLayout generateShoppingCartDisclaimer(Context context)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(lp);
		
		
		// getIdentifier returns 0 when no layout of that name exists, so the app layout is
		// inflated only when it is present.
		int disclaimerId = context.getResources().getIdentifier("shoppingcart_disclaimer", "layout", context.getPackageName());
		if (disclaimerId > 0)
			View.inflate(context, disclaimerId, ll);
		
		
		// The fallback text is added when no view tagged "account_status" exists, which includes
		// the case where no layout was inflated at all.
		if (ll.findViewWithTag("account_status") == null)
		{
			TextView disclaimerTextView = new TextView(context);
			disclaimerTextView.setText(R.string.handy_ticket_de_shopping_cart_disclaimer);
			ll.addView(disclaimerTextView);
		}
		
		
		String trafficNetworkAgbLink = null;
		// The first config whose kvpId equals the stored network supplies the terms URL. If none
		// matches, the link stays null.
		for (AppConfig.HandyTicketDETrafficNetworkConfig tn : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
			if (tn.kvpId.equals(settings.getUserSelectedTrafficNetwork()))
			{
				trafficNetworkAgbLink = tn.agbUrl;
				break;
			}
		
		
		// A view tagged "terms_text" must exist in the inflated layout, and the terms link must be
		// non-null for the replace on the next lines.
		TextView accessTextView = (TextView)ll.findViewWithTag("terms_text");
		String txt = context.getString(R.string.accept_terms);
		txt = txt.replace("$AGB_LINK$", trafficNetworkAgbLink);
		// LinkMovementMethod makes the links in the HTML text respond to taps.
		accessTextView.setMovementMethod(LinkMovementMethod.getInstance());
		accessTextView.setText(Html.fromHtml(txt));
		
		
		HttpListenerHelper h = new HttpListenerHelper()
		{
			@Override
			public void onResponseReceived(HttpRequest request)
			{
				final TextView connectedTextView = (TextView)ll.findViewWithTag("account_status");
				
				String accountBalance = ((AccountBalanceRequest)request).getAccountBalance();
				
				if (connectedTextView != null && accountBalance != null)
				{
					// post queues the text change on the view's UI thread instead of changing the
					// view directly from the listener.
					connectedTextView.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Appends the balance after the existing label with a space. For a
							// label "Balance:" and a balance "5,00" the result is "Balance: 5,00".
							connectedTextView.setText(connectedTextView.getText() + " " + accountBalance);
						}
					});
				}
			}
			
			@Override
			public void onAborted(HttpRequest request)
			{
			
			}
		};
		
		AccountBalanceRequest req = new AccountBalanceRequest(settings, h);
		req.start();
		
		return ll;
	}
	
	
	/**
	 * Builds a scrollable detail view: a title, then a bordered container with two logos, the
	 * security feature, description, price, an enlarged barcode and tariff info. The ticket's
	 * extension must be a HandyTicketDETicketExtension, or the cast fails.
	 */
	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback)
	{
		HandyTicketDETicketExtension ext = (HandyTicketDETicketExtension)ticket.getTicketExtension();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// The outer layout is what is returned. The ScrollView inside it holds the real content,
		// so long tickets scroll.
		LinearLayout llShim = new LinearLayout(context);
		llShim.setOrientation(LinearLayout.VERTICAL);
		llShim.setLayoutParams(lp);
		
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(lp);
		llShim.addView(sv);
		
		LinearLayout parentLayout = new LinearLayout(context);
		parentLayout.setLayoutParams(lp);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(parentLayout);
		
		int containerMargin = (int)context.getResources().getDimension(R.dimen.container_margin);
		
		TicketingUIHelper.addTitleView(parentLayout, ticket.getName(), false);
		
		
		/**
		 * TICKET CONTAINER
		 */
		BorderedLinearLayout rlContainer = new BorderedLinearLayout(context);
		rlContainer.setPadding(containerMargin, containerMargin, containerMargin, containerMargin);
		rlContainer.setLayoutParams(lp);
		rlContainer.setOrientation(LinearLayout.VERTICAL);
		rlContainer.setBackgroundColor(Color.parseColor("#99BDD6"));
		parentLayout.addView(rlContainer);
		
		
		/**
		 * Logo Left and Right
		 */
		LinearLayout llLogos = new LinearLayout(context);
		llLogos.setOrientation(LinearLayout.HORIZONTAL);
		llLogos.setGravity(Gravity.CENTER_HORIZONTAL);
		rlContainer.addView(llLogos);
		
		// Traffic Network Logo
		ImageView logoIv1 = new ImageView(context);
		// The logo is looked up by the name "tn_" plus the ticket's network id, so network id 7
		// gives "tn_7". A missing drawable leaves the image view empty.
		int logoResId1 = context.getResources().getIdentifier("tn_"+ticket.getTrafficNetworkId(), "drawable", context.getPackageName());
		if (logoResId1 > 0)
			logoIv1.setImageResource(logoResId1);
		llLogos.addView(logoIv1);
		
		// Handyticket Logo
		ImageView logoIv2 = new ImageView(context);
		logoIv2.setImageResource(R.drawable.handyticket_deutschland);
		llLogos.addView(logoIv2);
		
		TextView securityFeatureTextView = new TextView(context);
		securityFeatureTextView.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		securityFeatureTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		securityFeatureTextView.setTypeface(null, Typeface.BOLD);
		securityFeatureTextView.setText(ext.getSecurityFeature());
		rlContainer.addView(securityFeatureTextView);
		
		TextView descriptionTextView = new TextView(context);
		descriptionTextView.setText(ext.getDescription());
		rlContainer.addView(descriptionTextView);
		
		TextView priceTextView = new TextView(context);
		priceTextView.setText(ticket.getFormattedPrice());
		priceTextView.setTypeface(null, Typeface.BOLD);
		priceTextView.setPadding(0, containerMargin, 0, 0);
		rlContainer.addView(priceTextView);
		
		// The barcode arrives as Base64-encoded image bytes. They must decode to a bitmap, because
		// a null bitmap would fail at getWidth below.
		byte[] barcodeBytes = Base64.decode(ext.getBarcode(), Base64.DEFAULT);
		Bitmap barcodeBitmap = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length);
		// Scaled three times with filtering, so a 100x100 barcode becomes 300x300.
		Bitmap heavyWeightBitmap = Bitmap.createScaledBitmap(barcodeBitmap, barcodeBitmap.getWidth()*3, barcodeBitmap.getHeight()*3, true);
		final ImageView barcodeImageView = new ImageView(context);
		barcodeImageView.setPadding(containerMargin*2, containerMargin*2, containerMargin*2, containerMargin*2);
		barcodeImageView.setImageBitmap(heavyWeightBitmap);
		rlContainer.addView(barcodeImageView);
		
		TextView tariffTextView = new TextView(context);
		tariffTextView.setText(ticket.getTariffInfo());
		rlContainer.addView(tariffTextView);
		
		
		return llShim;
	}
	
	/**
	 * Returns true for every ticket, so the extra options footer is always shown.
	 */
	@Override
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket)
	{
		return true;
	}
	
	
	/**
	 * Builds a first-run dialog with empty phone and PIN fields. Its login button stores both
	 * values in settings, shows a progress dialog and calls activateMobile, then reports the
	 * outcome in a toast. settings.save() is not called in this method.
	 */
	@Override
	public Dialog generateWelcomeView(final Context context, final AuthenticatorCallback authenticatorCallback)
	{
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.handy_ticket_de);
		
		
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		layout.setOrientation(LinearLayout.VERTICAL);


		int containerMargin = (int)context.getResources().getDimension(R.dimen.container_margin);
		layout.setPadding(containerMargin, containerMargin, containerMargin, containerMargin);
		
		TextView hint3 = new TextView(context);
		hint3.setText(R.string.handy_ticket_register_hint);
		layout.addView(hint3);
		
		TextView phoneLabel = new TextView(context);
		phoneLabel.setText(R.string.handy_ticket_prefs_phone_title);
		layout.addView(phoneLabel);
		
		final EditText numberEdit = new EditText(context);
		numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		numberEdit.setHint(R.string.handy_ticket_prefs_phone_summary);
		layout.addView(numberEdit);
		
		TextView pinLabel = new TextView(context);
		pinLabel.setText(R.string.handy_ticket_prefs_pin_title);
		layout.addView(pinLabel);
		
		final EditText pinEdit = new EditText(context);
		pinEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		pinEdit.setHint(R.string.handy_ticket_prefs_pin_summary);
		
		layout.addView(pinEdit);
		
		TextView alwaysLoggedInText = new TextView(context);
		alwaysLoggedInText.setText(R.string.handy_ticket_prefs_alwaysloggedin_hint);
		layout.addView(alwaysLoggedInText);
		
		final Button loginButton = new Button(context);
		layout.addView(loginButton);
		loginButton.setText(R.string.login);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Closes the input dialog first, so only the progress dialog is left on screen
				// during activation.
				dialog.dismiss();
				
				
				settings.setMsisdn(numberEdit.getText().toString());
				settings.setPin(pinEdit.getText().toString());
				
				
				final ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setTitle(R.string.activating);
				progressDialog.setMessage(context.getString(R.string.please_wait_text));
				// Not cancelable, so only the activation callbacks below can close it.
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				
				// Both callbacks cast context to Activity to reach runOnUiThread, so this dialog
				// must be built with an Activity context.
				handyTicketDE.activateMobile(new AuthenticatorCallback()
				{
					@Override
					public void onUserActivated()
					{
						((Activity) context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.dismiss();
								Toast.makeText(context, R.string.activation_success, Toast.LENGTH_LONG).show();
							}
						});
						
						// Runs on the callback's thread, outside the runOnUiThread block above.
						TicketingManager.getInstance().trafficNetworkChanged(context);
					}
					
					@Override
					public void onExceptionThrown(final MobileTicketingException e)
					{
						((Activity) context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.dismiss();
								String msg;
								// Uses the exception's message when there is one; otherwise it
								// falls back to the generic activation-failure text.
								if (e.getMessage() != null)
								{
									msg = e.getMessage();
								}
								else
								{
									msg = context.getString(R.string.activation_failure);
									if (e.getLocalizedMessage() != null)
										msg += "\n" + msg;
								}
								Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		});
		
		if (AppConfig.getInstance().HandyTicketDERegisterNewUserUrl != null)
		{
			final Button newRegisterButton = new Button(context);
			newRegisterButton.setText(R.string.handy_ticket_prefs_newregister);
			newRegisterButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String url = AppConfig.getInstance().HandyTicketDERegisterNewUserUrl;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			});
			layout.addView(newRegisterButton);
		}
		
		if (AppConfig.getInstance().HandyTicketDELostPinUrl != null)
		{
			final Button forgetPinButton = new Button(context);
			forgetPinButton.setText(R.string.handy_ticket_prefs_lostPin);
			forgetPinButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String url = AppConfig.getInstance().HandyTicketDELostPinUrl;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			});
			layout.addView(forgetPinButton);
		}
		
		
		ScrollView s = new ScrollView(context);
		s.addView(layout);
		dialog.setContentView(s);
		
		return dialog;
	}
	
	
	/**
	 * Shows a non-cancelable wait dialog and calls activateMobile. On success it swaps the login
	 * entry for a logout entry, enables or creates the balance entry and enables the network
	 * chooser. On failure it shows an error alert. Both paths run on the UI thread through the
	 * Activity cast.
	 */
	protected void startLoginProcess(final PreferenceCategory preferenceCategory, final Context context)
	{
			final ProgressDialog waitDialog = new ProgressDialog(context);
			waitDialog.setTitle(R.string.information);
			waitDialog.setMessage(context.getString(R.string.handy_ticket_registering_phone));
			waitDialog.setCancelable(false);
			waitDialog.show();
		
		handyTicketDE.activateMobile(new AuthenticatorCallback()
		{
			@Override
			public void onUserActivated()
			{
				((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						waitDialog.dismiss();
						
						// Remove login button
						Preference loginButton = preferenceCategory.findPreference("HandyTicketDELoginButton");
						// Found by its fixed key, because the caller only has the category and not
						// the entry itself.
						preferenceCategory.removePreference(loginButton);
						
						// Add logout button
						Preference logoutButton = generateLogoutButton(preferenceCategory, context);
						logoutButton.setOrder(1);
						preferenceCategory.addPreference(logoutButton);
						
						// Enable account balance button or add if needed
						Preference accountBalanceButton = preferenceCategory.findPreference("HandyTicketDEAccountBalanceButton");
						// After a logout the balance entry has been removed, so it is usually
						// recreated here, which also starts a new balance request.
						if (accountBalanceButton != null)
						{
							accountBalanceButton.setEnabled(true);
						}
						else
						{
							accountBalanceButton = generateAccountBalanceButton(preferenceCategory, context);
							accountBalanceButton.setOrder(2);
							preferenceCategory.addPreference(accountBalanceButton);
						}
						
						// Enable choose network button
						Preference chooseNetworkButton = preferenceCategory.findPreference("HandyTicketDEChooseNetworkButton");
						if (chooseNetworkButton != null)
							chooseNetworkButton.setEnabled(true);
					}
				});
			}
			@Override
			public void onExceptionThrown(final MobileTicketingException e)
			{
				((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						waitDialog.dismiss();
						
						AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context);
						errorDialogBuilder.setTitle(R.string.error);
						errorDialogBuilder.setIcon(R.drawable.error_notify);
						
						String errorMessage = context.getString(R.string.handy_ticket_registering_failed);
						
						// Example: a failure with the localized message "timeout" shows the
						// registration-failed text, a line break, then "timeout".
						if (e.getLocalizedMessage() != null)
							errorMessage += "\n" + e.getLocalizedMessage();
						
						errorDialogBuilder.setMessage(errorMessage);
						
						errorDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK only closes the alert. The login entry stays in place, so the
								// user can try again.
								dialog.dismiss();
							}
						});
						errorDialogBuilder.create().show();
					}
				});
			}
		});

		
	}
}
