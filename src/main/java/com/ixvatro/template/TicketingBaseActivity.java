/*
 * Base activity for ticketing screens that ties the shared ticketing manager to activity
 * lifecycles. A static count of living instances makes the first created instance inject the
 * application context into the manager, and the last destroyed one tear it down, when ticketing is
 * enabled. Between onResume and onPause the activity is registered as a ticketing listener. Its
 * listener callbacks do nothing, so subclasses override only the ones they need. Instances that do
 * not inject may instead own a MentzTicketingManager, which they destroy in onDestroy.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TicketingBaseActivity extends Activity implements ITicketingManager.TicketingListener {

	private static final int MENU_ITEM_HELP	 	  = 101;
	private static final int MENU_ITEM_SETTINGS	  = 103;
	/**
	 * Counts instances between onCreate and onDestroy. It is static, so all subclasses share it.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);  
	
	public static Activity currentTicketingActivity = null;
	private static final String TO_STRING_TICKETING_BASE_ACTIVITY = "TicketingBaseActivity";
	
	protected int activityPadding = 10;
	protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
	protected MentzTicketingManager mentzTicketingManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activityPadding = UIHelper.convertDpToPixelAsInt(10.0f, this);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Only initialize the ticketing manager for the first living instance
		if((instanceCounter.addAndGet(1) == 1) && ticketingManager.isTicketingEnabled()) {
			// Reached only by the first living instance when ticketing is enabled. addAndGet runs
			// before isTicketingEnabled in the condition, so every instance is counted either way.
			// An injection failure is only logged and the activity carries on.
			try {
				ticketingManager.inject(getApplicationContext());
			} catch (MobileTicketingException e) {
				MDVLogger.e(TO_STRING_TICKETING_BASE_ACTIVITY, e.getLocalizedMessage(), e);
			}
		} else {
			// Runs for every later instance, and for any instance when ticketing is disabled. Each
			// such instance creates its own Mentz manager, but only when its base URL is
			// configured.
			if(AppConfig.getInstance().MentzTicketing_BaseUrl != null) {
				mentzTicketingManager = new MentzTicketingManager(this);
			}
		}
		
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		currentTicketingActivity = null;
		
		// Mirrors onCreate: the decrement always happens, so teardown runs only for the last
		// living instance. For example, with two open activities, closing one leaves 1 and closing
		// the other gives 0 and tears down.
		if((instanceCounter.decrementAndGet() == 0) && ticketingManager.isTicketingEnabled()) {
			ticketingManager.teardown();
		}
		
		if(mentzTicketingManager != null) {
			mentzTicketingManager.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_HELP) {
			startActivity(new Intent(getApplicationContext(), HelpForm.class));
			return true;
		} else if (item.getItemId() == MENU_ITEM_SETTINGS) {
			startActivity(new Intent(this, Settings.class));
			return true;
		} 
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so that only the foreground activity receives ticketing callbacks.
		ticketingManager.removeTicketingListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ticketingManager.addTicketingListener(this);
	}
	
	public void recreateActivity() {
		// Rebuilds the screen in one of three ways: an activity started for a result is only
		// finished, a top-level one uses recreate(), and one embedded in a parent is restarted
		// with its own intent.
		if(getCallingActivity() != null) { 
			// Started for a result: only finish
			finish();
		} else if (getParent() == null) {
			recreate();
		} else {
			// Embedded in a parent activity
			Intent intent = getIntent();
			// Zero transitions around finish and startActivity, together with
			// FLAG_ACTIVITY_NO_ANIMATION, keep the restart from showing any animation.
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	}
	
	// Begin implementation of methods of TicketingListener that a sub-class may choose to implement 
	
	@Override
	public void onAuthenticationStatusChange(boolean isAuthenticated) {
	}

	@Override
	public void onAvailableTicketsLoaded(List<Ticket> availableTickets) {
	}

	@Override
	public void onPurchasedTicketsLoaded(List<Ticket> purchasedTickets) {
	}

	@Override
	public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> items) {
	}

	@Override
	public void onStartIntent(Intent intent) {
	}

	@Override
	public void onTicketingError(MobileTicketingException exception) {
	}

	@Override
	public void onTicketPlacedInShoppingCart() {
	}

	@Override
	public void onTicketPurchaseFinished(Ticket purchasedTicket, MobileTicketingException exception) {
	}

	@Override
	public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args) {
	}
	
}
