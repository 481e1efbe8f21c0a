/*
 * Shows the tickets on sale in a ViewPager and, when ticketing is enabled and purchased tickets
 * can be managed, a second page listing the user's purchased tickets. The ticketing manager
 * reports loaded lists, errors, cart changes and purchase progress through callbacks, and each of
 * these is moved onto the UI thread before it updates the lists, the shopping cart or the action
 * bar. A purchase starts in initiatePurchaseProcess. When a backend choice, a login or extra
 * options are needed, it parks the ticket in ticketAboutToPurchased and resumes later from a
 * dialog callback or from onActivityResult. The pager adapter creates the page views lazily, so
 * callbacks must null-check them, and onResume and onPause register and unregister a minute-tick
 * receiver under the same condition.
 */
package com.ixvatro.template;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

/**
 * Displays the list of available tickets and, if supported, the tickets purchased by the user.
 *
 */
public class TicketListActivity extends TicketingBaseActivity
{
	/**
	 * Only the presence of this extra is checked, in onCreate, to set specificTrip; the trip
	 * itself is always read from the global value "SelectedTrip".
	 */
	public static final String INTENT_EXTRA_TRIP_SELECTED = "TripSelected";
	/**
	 * Passed to setResult just before finishing, in both exit branches of purchase state 1 in
	 * onTicketPurchaseProgressUpdate.
	 */
	public static final int INTENT_RESULT_CODE_TICKET_BOUGHT = 666;

	private static final String STATE_TICKET_LIST = "Tickets.List";

	/**
	 * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog; any other id
	 * goes to the superclass.
	 */
	private static final int DIALOG_ID_PURCHASING_FAILED = 1;
	private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;
 	protected static final int DIALOG_ID_ADDITIONAL_OPTIONS_TICKET_PURCHASE = 3;
 	protected static final int DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND = 4;
 	protected static final int DIALOG_SELECT_TICKETING_BACKEND = 5;

 	/**
 	 * Context-menu item ids added in onCreateContextMenu and dispatched in onContextItemSelected.
 	 */
 	private static final int MENU_ITEM_DELETE_PURCHASED_TICKET = 0;
 	private static final int MENU_ITEM_PURCHASE_AGAIN_TICKET = 1;

 	/** START activity request codes **/
 	public static final int INTENT_REQUEST_CODE_TICKET_PURCHASING = 44;
 	public static final int INTENT_REQUEST_CODE_TICKETING = 47;
 	/**
 	 * Result code from the details activity is a list index in dual-pane mode; otherwise its
 	 * extras carry a delete or repurchase action.
 	 */
 	private static final int INTENT_REQUEST_CODE_TICKET_DETAILS = 45;
	private static final int INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS = 46;
 	/** END **/

 	protected static String missingAppName;
	protected static String missingAppPackageName;

	/**
	 * Set when the available-tickets page is built, true when the layout's cart is a
	 * ShoppingCartView; it decides whether checkout and ticket details stay in this screen or open
	 * another activity.
	 */
	boolean dualPane=false;
	/**
	 * Stays null until the two-page adapter inflates the available page, and always null with the
	 * single-page adapter, hence the null checks in every callback.
	 */
	private ShoppingCart shoppingCartView;
	private AvailableTicketsListView availableTicketsListView;
	/**
	 * Set on long click before the context menu opens, then read while building and handling that
	 * menu.
	 */
	protected Ticket selectedPurchasedTicket;
	private PurchasedTicketsListView purchasedTicketsView;

	private boolean specificTrip;
	/**
	 * Set after a one-click purchase starts in onResume; the next onResume finishes the activity,
	 * and a list built meanwhile is hidden.
	 */
	private boolean isOnlyForRedirect = false;


	/**
	 * Action-bar button shown after a failed purchase; its tag holds the exception that the click
	 * handler reports.
	 */
	private ImageButton errorAction;

	private ActionBarController actionBar;

	/**
	 * Added to the action bar while purchase state 0 is reported and removed on state 1 or on
	 * resume.
	 */
	private ProgressViewWithText progressBarAction;


	/**
	 * Builds dialogs on demand; the purchase-related ones depend on ticketAboutToPurchased, which
	 * is why initiatePurchaseProcess calls removeDialog before showDialog, forcing a rebuild with
	 * the current ticket instead of a cached dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId, Bundle args) {
		if(dialogId == DIALOG_ID_PURCHASING_FAILED) {
			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getApplicationContext());
			errorDialogBuilder.setMessage(R.string.ticket_purchasing_failed);
			errorDialogBuilder.setTitle(R.string.error);
			errorDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			return errorDialogBuilder.create();
		}
		// A dialog brought back after the activity is recreated has no parked ticket; it is left closed.
		if (dialogId == DIALOG_AUTHENTICATION_REQUIRED && ticketAboutToPurchased != null) {
			// The manager supplies the login view; on success the parked ticket goes into the cart
			// (and the cart view if present) and is cleared, while an exception just drops it.
			return ticketingManager.createAuthenticationView(this, new AuthenticatorCallback() {
				@Override
				public void onUserLoggedIn() {
					// Checked again because the field may have been cleared or replaced between
					// building the dialog and the login finishing.
					if (ticketAboutToPurchased != null)
					{
						if (shoppingCartView != null){
							shoppingCartView.addItem(ticketAboutToPurchased);
						}
						ticketingManager.addToCart(ticketAboutToPurchased);
						ticketAboutToPurchased = null;
					}

				}

				@Override
				public void onExceptionThrown(MobileTicketingException e) {
					ticketAboutToPurchased = null;
				}
			},ticketAboutToPurchased);
		}
		if(dialogId == DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information);
			String message = getString(R.string.ticketing_missing_app);
			// Fills the $APP_NAME$ placeholder with the name taken from the failed intent's
			// extras.
			message = message.replace("$APP_NAME$", missingAppName);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Tries the store app's market scheme first; if no activity handles it, opens
					// the store's web page for the same package instead.
					try {
						startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + missingAppPackageName)));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(
								new Intent(
										Intent.ACTION_VIEW, Uri.parse(
										"http://play.google.com/store/apps/details?id="
												+ missingAppPackageName)));
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
		// One icon button per backend; the names and icon ids are read from two arrays by the same
		// index, so the icon array must be at least as long as the backend array.
		if(dialogId==DIALOG_SELECT_TICKETING_BACKEND && ticketAboutToPurchased != null){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Select ticketing backend:");

			LinearLayout ll = new LinearLayout(this.getApplicationContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);

			for(int index=0;index < ticketAboutToPurchased.getTicketingBackends().length;index++) {
				String ticketingBackend = ticketAboutToPurchased.getTicketingBackends()[index];
				int ticketingBackendIconResId = ticketAboutToPurchased.getTicketingBackendIconResId()[index];

				ImageButton c = new ImageButton(this);
				c.setImageResource(ticketingBackendIconResId);
				c.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only records the choice; the purchase continues from the positive button
						// below.
						ticketAboutToPurchased.setSelectedTicketingBackend(ticketingBackend);
					}
				});
				ll.addView(c);
			}
			alert.setView(ll);

			alert.setNegativeButton(android.R.string.cancel, null);
			alert.setPositiveButton("OK - But remove me!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Re-enters the purchase with the same ticket: now that a backend is set,
					// initiatePurchaseProcess skips this dialog; if no icon was tapped the
					// selection is still null and the dialog is shown again.
					availableTicketsListViewListener.onTicketClicked(null, ticketAboutToPurchased);
				}
			});

			return alert.create();
		}

		return super.onCreateDialog(dialogId, args);
	}

	/**
	 * Ticket taps start the purchase flow; retry reloads the available tickets, passing the
	 * selected trip only when the activity was opened for a specific trip.
	 */
	AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListView.AvailableTicketsListViewListener() {

		@Override
		public void onTicketClicked(View view, final Ticket ticket) {
			initiatePurchaseProcess(ticket);
		}

		@Override
		public void onRetryButtonClicked(View view) {
			// The list shows its waiting state until onAvailableTicketsLoaded or onTicketingError
			// replaces it.
			availableTicketsListView.setStateWaiting();
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (specificTrip)
			{
				ticketingManager.loadAvailableTickets(trip, getApplicationContext());
			} else
			{
				ticketingManager.loadAvailableTickets(null, getApplicationContext());
			}
		}
	};

	/**
	 * Ticket parked while a dialog or AdditionalTicketOptionsActivity is open; dialog callbacks
	 * read it, and login success or failure clears it.
	 */
	private Ticket ticketAboutToPurchased = null;
	/**
	 * Set when state 2 reports an item bought and read on the following state 1 to decide whether
	 * to finish with a result.
	 */
	private boolean ticketPurchased = false;

	/**
	 * Handles the cart's buttons, forwarding every change to the manager, whose
	 * onShoppingCartChanged callback then refreshes the cart view.
	 */
	ShoppingCart.ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback() {

		@Override
		public void onCheckoutButtonClicked() {

			// Dual-pane checks out here and jumps to the purchased page; otherwise
			// ShoppingCartActivity runs the checkout and a RESULT_OK from it switches pages in
			// onActivityResult.
			if (dualPane)
			{
				ticketingManager.purchaseTickets();
				showPurchasedTicketsTab();
			} else
			{
				Intent purchaseActivity = new Intent(getApplicationContext(), ShoppingCartActivity.class);
				startActivityForResult(purchaseActivity, INTENT_REQUEST_CODE_TICKET_PURCHASING);
				overridePendingTransition(R.anim.grow_from_bottom_quick, 0);
			}
		}

		@Override
		public void onClearButtonClicked() {
			ticketingManager.clearShoppingCart();
		}

		@Override
		public void onPurchaseMoreTicketsButtonClicked() {
			showAvailableTicketsTab();
		}

		@Override
		public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
			// Cart items are the tickets added through addItem, so the cast holds for items this
			// activity put in.
			Ticket ticketToRemove = (Ticket) item;
			ticketingManager.removeTicketFromShoppingCart(ticketToRemove);

		}
	};

	/**
	 * Single-page adapter used when purchased tickets cannot be managed; it builds no cart, so
	 * shoppingCartView stays null and dualPane stays false.
	 */
	private class TicketsPagerAdapter extends PagerAdapter {

		private final boolean specificTrip;

		public TicketsPagerAdapter(boolean specificTrip)
		{
			this.specificTrip = specificTrip;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			// Also assigns availableTicketsListView, which the load callbacks update.
			LinearLayout mainLayout = createAvailableTicketsScrollView();

			((ViewPager) collection).addView(mainLayout, 0);
			// Loading starts each time the page is instantiated, with the trip only for a
			// specific-trip screen.
			availableTicketsListView.setStateWaiting();
			if (specificTrip)
			{
				Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				ticketingManager.loadAvailableTickets(trip, getApplicationContext());
			} else
			{
				ticketingManager.loadAvailableTickets(null, getApplicationContext());
			}

			return mainLayout;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((LinearLayout) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}
	}

	/**
	 * Two-page adapter: page 0 holds the available list plus the shopping cart, page 1 the
	 * purchased list with its context menu.
	 */
	private class TicketsPagerAdapterWithTicketingSupport extends PagerAdapter {

		/**
		 * Also used by showAvailableTicketsTab and showPurchasedTicketsTab to select pages.
		 */
		public static final int ITEM_INDEX_AVAILABLE_TIckets = 0;
		public static final int ITEM_INDEX_PURCHASED_TICKETS = 1;
		private final boolean specificTrip;

		public TicketsPagerAdapterWithTicketingSupport(boolean specificTrip)
		{
			this.specificTrip = specificTrip;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			LinearLayout mainLayout = null;

			if (position == ITEM_INDEX_AVAILABLE_TIckets)
			{
				LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mainLayout = (LinearLayout) inflater.inflate(R.layout.available_tickets, null, false);

				availableTicketsListView = (AvailableTicketsListView) mainLayout.findViewById(R.id.ticket_list);
				availableTicketsListView.setListener(availableTicketsListViewListener);
				// Tickets can be interacted with only when ticketing is enabled; otherwise the
				// list is display-only.
				if (ticketingManager.isTicketingEnabled())
				{
					availableTicketsListView.setInteractiveViews(true);
				} else
				{
					availableTicketsListView.setInteractiveViews(false);
				}

				shoppingCartView = (ShoppingCart) mainLayout.findViewById(R.id.shopping_cart);
				shoppingCartView.setCallback(shoppingCartViewCallback);

				// Seeds the new cart view with the manager's current contents; later changes
				// arrive through onShoppingCartChanged.
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());

				LinearLayout disclaimerView = ticketingManager.createShoppingCartDisclaimerView(TicketListActivity.this);
				if (disclaimerView != null)
				{
					shoppingCartView.setDisclaimer(disclaimerView);
				}

				// The cart class chosen by the layout decides dual-pane mode for checkout and
				// ticket details.
				dualPane = shoppingCartView instanceof ShoppingCartView;

				availableTicketsListView.setStateWaiting();
				if(specificTrip)
				{
					Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					ticketingManager.loadAvailableTickets(trip, getApplicationContext());
				} else
				{
					ticketingManager.loadAvailableTickets(null, getApplicationContext());
				}
			} else if (position == ITEM_INDEX_PURCHASED_TICKETS)
			{
				LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mainLayout = (LinearLayout) inflater.inflate(R.layout.purchased_tickets, null, false);
				purchasedTicketsView = (PurchasedTicketsListView) mainLayout.findViewById(R.id.ticket_list);

				// Long clicks go through onTicketLongClicked below, which opens the menu built in
				// onCreateContextMenu.
				registerForContextMenu(purchasedTicketsView);

				purchasedTicketsView.setStateWaiting();
				// The result arrives asynchronously in onPurchasedTicketsLoaded, or as a
				// PurchasedTicketsLoadingException in onTicketingError.
				ticketingManager.loadPurchasedTickets();

				purchasedTicketsView.setCallback(new PurchasedTicketsListView.PurchasedTicketsListViewCallback() {

					@Override
					public void onTicketClicked(View view, Ticket ticket, int position, long id) {
						showTicket(ticket, position, id);
					}

					@Override
					public void onTicketLongClicked(View view, Ticket ticket) {
						// Must be set before openContextMenu, since onCreateContextMenu reads it
						// to choose the entries.
						selectedPurchasedTicket = ticket;
						openContextMenu(view);
					}
				});
			}

			((ViewPager) collection).addView(mainLayout, 0);
			return mainLayout;


		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((LinearLayout) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased string resources; any position other than 0 or 1 gets an
			// empty title.
			if (position == ITEM_INDEX_AVAILABLE_TIckets)
			{
				return (getString(R.string.available)).toUpperCase();
			} else if (position == ITEM_INDEX_PURCHASED_TICKETS)
			{
				return (getString(R.string.purchased)).toUpperCase();
			}

			return "";
		}

	}


	/**
	 * Builds the single-page adapter's page; the list view itself is returned as the page, so it
	 * must be a LinearLayout.
	 */
	public LinearLayout createAvailableTicketsScrollView() {

		availableTicketsListView = new AvailableTicketsListView(this);
		availableTicketsListView.setListener(availableTicketsListViewListener);
		// During a one-click redirect the list is hidden because the activity is about to finish.
		if(isOnlyForRedirect)
		{
			availableTicketsListView.setVisibility(View.GONE);
		}
		if (ticketingManager.isTicketingEnabled())
		{
			availableTicketsListView.setInteractiveViews(true);
		} else
		{
			availableTicketsListView.setInteractiveViews(false);
		}

		return availableTicketsListView;
	}

	public ActionBarController getActionBarController() {
		return actionBar;
	}

	/**
	 * Runs on the UI thread: the manager builds a header for the list, the trip is set before the
	 * tickets, and the cart is shown only when there is at least one ticket, so an empty list of 0
	 * tickets hides it.
	 */
	@Override
	public void onAvailableTicketsLoaded(final List<Ticket> availableTickets)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				MDVLogger.d("TicketingUI", "onAvailableTicketsLoaded #tickets " + availableTickets.size());

				View headerView = ticketingManager.createHeaderViewForTickets(TicketListActivity.this, availableTickets);

				if (specificTrip)
				{
					Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					availableTicketsListView.setTrip(trip);
				}

				availableTicketsListView.setTickets(availableTickets, headerView);

				// With the single-page adapter there is no cart, so only the list is updated.
				if (shoppingCartView == null)
				{
					return;
				}
				if (availableTickets.size() > 0)
				{
					shoppingCartView.show();
				} else
				{
					shoppingCartView.hide();
				}
			}
		});
	}

	/**
	 * Any non-null exception gets a generic toast, then the exception type picks the view to mark
	 * as failed; a null exception matches neither type and changes nothing.
	 */
	@Override
	public void onTicketingError(final MobileTicketingException exception) {
		runOnUiThread(new Runnable() {
			public void run() {

				if (exception != null)
				{
					MDVLogger.d("TicketingUI", "onTicketingError exception: " + exception.toString());

					Toast.makeText(TicketListActivity.this, I18n.get("Error_Ticketing"), Toast.LENGTH_LONG).show();
				}

				if(exception instanceof AvailableTicketsLoadingException)
				{
					// Marks the available list as failed with the exception message and hides the
					// cart, since there is nothing to buy.
					availableTicketsListView.setStateError(exception.getMessage());
					if (shoppingCartView != null)
					{
						shoppingCartView.hide();
					}
				} else if (exception instanceof PurchasedTicketsLoadingException)
				{
					purchasedTicketsView.setStateError();
				}
			}
		});
	}

	/**
	 * Ignored when the purchased page has not been built yet or the list is null.
	 */
	@Override
	public void onPurchasedTicketsLoaded(final List<Ticket> purchasedTickets)
	{
		runOnUiThread(new Runnable() {
			public void run() {

		if ((purchasedTicketsView != null) && (purchasedTickets != null)){
			MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + purchasedTickets.size());
			purchasedTicketsView.setTickets(purchasedTickets);
		}
			}
		});
	}

	@Override
	public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> items)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (shoppingCartView != null){
					shoppingCartView.setItems(items);
				}
			}
		});
	}

	/**
	 * Starts an intent handed over by the manager; if no activity can handle it, the missing app's
	 * package and name come from the intent's extras and the install dialog is shown.
	 */
	@Override
	public void onStartIntent(final Intent intent)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				MDVLogger.d("TicketingUI", "handleStartIntentEvent");
				try	{
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException anfe) {
					missingAppPackageName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppPackage");
	  				missingAppName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppName");

					showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
				}
			}
		});
	}

	/**
	 * Only failures are shown here: the error button is moved to the start of the action bar,
	 * tagged with the exception, and its pulse animation restarted.
	 */
	@Override
	public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception)
	{
		runOnUiThread(new Runnable() {
			public void run() {

		if (exception != null) {
			// Removing before adding keeps the button from being added twice after repeated
			// failures.
			getActionBarController().removeAction(errorAction);
			getActionBarController().addAction(errorAction, Integer.MIN_VALUE, false);

			errorAction.setTag(exception);
			// Drops a pending run of the same runnable before posting it, so one failure starts
			// one pulse.
			errorAction.removeCallbacks(errorViewScaleAnimation);
			errorAction.post(errorViewScaleAnimation);
		}
			}
		});
	}

	/**
	 * Null until initErrorView runs in onCreate.
	 */
	Runnable errorViewScaleAnimation = null;

	/**
	 * Creates the error button; a click shows the failure toast, with the exception's message when
	 * the tag holds one, then removes the button and its pending pulse.
	 */
	protected void initErrorView() {
		errorAction = new ImageButton(getApplicationContext());
		errorAction.setImageResource(R.drawable.error_simplified_inverse);
		errorAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (errorAction.getTag() != null
						&& errorAction.getTag() instanceof MobileTicketingException)
				{
					MobileTicketingException efaException = (MobileTicketingException) errorAction.getTag();
					Toast.makeText(getApplicationContext(), getString(R.string.ticket_purchasing_failed) + ":\n" + efaException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				} else
				{
					Toast.makeText(getApplicationContext(), R.string.ticket_purchasing_failed, Toast.LENGTH_LONG).show();
				}

				getActionBarController().removeAction(errorAction);
				errorAction.removeCallbacks(errorViewScaleAnimation);
			}
		});
		errorViewScaleAnimation = new ScaleAnimationRunnable(errorAction, true);
	}

	/**
	 * States from the manager: 0 shows the progress view, 1 removes it and may finish the
	 * activity, 2 records a bought item, refreshes the purchased list and may open its details.
	 * For example, state 2 then state 1 with the extra "SetResultAfterPurchaseIsFinished" finishes
	 * with INTENT_RESULT_CODE_TICKET_BOUGHT.
	 */
	@Override
	public void onTicketPurchaseProgressUpdate(final TicketPurchaseProgressUpdateArgs args) {
		runOnUiThread(new Runnable() {
			public void run() {

				// PURCHASE IN PROGRESS
		if (args.getState() == 0) {
			// Removing first keeps repeated state 0 updates from adding the progress view twice.
			getActionBarController().removeAction(progressBarAction);
			getActionBarController().addAction(progressBarAction, true);
		} else if (args.getState() == 1) {
			// purchase finished
			getActionBarController().removeAction(progressBarAction);

			// Without that extra a successful purchase leaves the activity open and
			// ticketPurchased stays true; with no item bought and an exception, the activity
			// finishes with the same result code.
			if(getIntent().hasExtra("SetResultAfterPurchaseIsFinished") && ticketPurchased)
			{
				ticketPurchased = false;
				setResult(INTENT_RESULT_CODE_TICKET_BOUGHT);
				finish();
			} else if(!ticketPurchased && args.getException() != null)
			{
				ticketPurchased = false;
				setResult(INTENT_RESULT_CODE_TICKET_BOUGHT);
				finish();
			}
		} else if (args.getState() == 2) {
			// item purchased
			ticketPurchased = true;
			if (purchasedTicketsView != null)
			{
				purchasedTicketsView.setTickets(args.getPurchasedTickets());
			}

			// The manager decides per ticket whether its details open at once; the details
			// activity is asked for index 0.
			if (ticketingManager.displayTicketAfterPurchase(args.getPurchasedTicket()))
			{
				Intent ticketDetails = new Intent(getApplicationContext(), TicketDetailsActivity.class);
				ticketDetails.putExtra("ticket_index", Integer.valueOf(0));
				startActivityForResult(ticketDetails, INTENT_REQUEST_CODE_TICKET_DETAILS);
			}
		}
			}
		});
	}

	/**
	 * Pulses a view: it shrinks to 0.8 about its center over 50 ms, then grows to 1.2 over 50 ms;
	 * neither animation keeps its end size. With repeat set, a new instance is posted 15000 ms
	 * later, so the pulse recurs every 15 seconds.
	 */
	class ScaleAnimationRunnable implements Runnable {
		View view;
		boolean repeat;

		public ScaleAnimationRunnable(View view, boolean repeat) {
			super();
			this.view = view;
			this.repeat = repeat;
		}

		@Override
		public void run() {
			ScaleAnimation scale = new ScaleAnimation(1, 0.8f, 1, 0.8f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);

			scale.setDuration(50);
			scale.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ScaleAnimation scale2 = new ScaleAnimation(1, 1.2f, 1, 1.2f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scale2.setDuration(50);
					view.startAnimation(scale2);
				}
			});
			view.startAnimation(scale);

			if (repeat) {
				view.postDelayed(new ScaleAnimationRunnable(view, repeat), 15000);
			}

		}
	}

	/**
	 * Decision tree for one ticket. With no backend chosen and more than one offered, the ticket
	 * is parked and the backend dialog shown. If the chosen backend manages purchased tickets, a
	 * user not yet allowed gets the login dialog, a ticket with options opens the options
	 * activity, and otherwise it is added to the cart. If the backend does not manage them,
	 * options still open the activity, and otherwise the ticket is bought at once. With exactly
	 * one backend and none chosen, the null selection goes straight to the manager.
	 */
	private void initiatePurchaseProcess(Ticket ticket)
	{
		Ticket ticketAboutToPurchase =ticket;

		if(ticketAboutToPurchase.getSelectedTicketingBackend()==null && ticketAboutToPurchase.getTicketingBackends()!=null && ticketAboutToPurchase.getTicketingBackends().length>1)
		{
				ticketAboutToPurchased = ticketAboutToPurchase;
				// Removing first forces onCreateDialog to rebuild the dialog for this ticket
				// rather than reuse one built for an earlier ticket.
				removeDialog(DIALOG_SELECT_TICKETING_BACKEND);
				showDialog(DIALOG_SELECT_TICKETING_BACKEND);
				return;
		}

		if(ticketingManager.supportsPurchasedTicketsManagement(ticketAboutToPurchase.getSelectedTicketingBackend()))
		{
			if (ticketingManager.userIsAllowedToUseTicketingSystem(ticketAboutToPurchase.getSelectedTicketingBackend()) == false){

				ticketAboutToPurchased = ticketAboutToPurchase;
				removeDialog(DIALOG_AUTHENTICATION_REQUIRED);
				showDialog(DIALOG_AUTHENTICATION_REQUIRED);
			} else
			{
				// Authetication is done
				if(ticketAboutToPurchase.getTicketOptions() != null &&
						ticketAboutToPurchase.getTicketOptions().size() > 0) {
					this.ticketAboutToPurchased = ticketAboutToPurchase;

					// The manager keeps the ticket so the options result in onActivityResult can
					// fetch it back with getTicketAboutToPurchase.
					ticketingManager.setTicketAboutToPurchase(this.ticketAboutToPurchased);

					Intent additionalOptionsIntent = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
					// Tells the options activity whether this screen has a cart view.
					additionalOptionsIntent.putExtra("key_shopping_cart", shoppingCartView != null);
					startActivityForResult(additionalOptionsIntent, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
				} else
				{
					// The listener ignores every event, and the ticket is added to the cart right
					// after this call.
					ticketingManager.verifyTicketOptions(ticketAboutToPurchase, new IGenericProgressListener() {

								@Override
								public void onStarted() {
								}

								@Override
								public void onProgress(long bytesFinished, long bytesTotal) {

								}

								@Override
								public void onFinished(boolean success, String errorMessage) {
								}
							});
					if (shoppingCartView != null) {
						shoppingCartView.addItem(ticketAboutToPurchase);
					}
					ticketingManager.addToCart(ticketAboutToPurchase);
				}
			}
			} else
			{
				if(ticketAboutToPurchase.getTicketOptions() != null &&
						ticketAboutToPurchase.getTicketOptions().size() > 0) {
					this.ticketAboutToPurchased = ticketAboutToPurchase;
					ticketingManager.setTicketAboutToPurchase(this.ticketAboutToPurchased);

					Intent additionalOptionsIntent = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
					additionalOptionsIntent.putExtra("key_shopping_cart", shoppingCartView != null);
					startActivityForResult(additionalOptionsIntent, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
				} else {
					// Without purchased-ticket management there is no cart step: the ticket is
					// added and bought at once.
					ticketingManager.addToCart(ticketAboutToPurchase);
					ticketingManager.purchaseTickets();
				}
			}
	}



	/**
	 * Routes results by request code; each branch relies on the fragment state at return time,
	 * such as dualPane and whether the cart view exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == INTENT_REQUEST_CODE_TICKET_PURCHASING){
			// Ticket purchasing finished
			if (resultCode == RESULT_OK){
				showPurchasedTicketsTab();
			}
		} else if(requestCode == INTENT_REQUEST_CODE_TICKET_DETAILS){
			// In dual-pane mode the details activity's result code is used as the list index to
			// select.
			if (purchasedTicketsView != null && dualPane)
			{
				purchasedTicketsView.selectItemAtIndex(resultCode);
			} else
			{
				if (dualPane == false && data != null && data.getExtras() != null)
				{
					// The details activity reports its action as a string extra: a delete reloads
					// the purchased list, a repurchase restarts the purchase with the ticket the
					// manager holds.
					String result_action = data.getStringExtra("com.ixvatro.template.TicketDetailsActivity.result");
					if (result_action != null && result_action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE"))
					{
						ticketingManager.loadPurchasedTickets();
					} else if (result_action != null && result_action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE"))
					{
						initiatePurchaseProcess(ticketingManager.getTicketAboutToPurchase());
					}
				}
			}
		} else if(requestCode == INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS){
				// After options are confirmed, the manager's parked ticket goes into the cart;
				// with no cart view it is bought at once, otherwise the available page with its
				// cart is shown.
				if (resultCode == RESULT_OK)
		{
						ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());

						if (shoppingCartView == null) {
                    ticketingManager.purchaseTickets();
                } else {
                    showAvailableTicketsTab();
                }
				}
		} 
	}

	/**
	 * Acts on the ticket chosen by the last long click; a repurchase gets a new ticket from the
	 * manager and runs it through the full purchase flow. The superclass result is always
	 * returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if(item.getItemId()==MENU_ITEM_DELETE_PURCHASED_TICKET){
			ticketingManager.deletePurchasedTicket(selectedPurchasedTicket);
		} else if(item.getItemId()==MENU_ITEM_PURCHASE_AGAIN_TICKET){
			Ticket ticketToPurchaseAgain = ticketingManager.purchaseTicketAgain(selectedPurchasedTicket);
			initiatePurchaseProcess(ticketToPurchaseAgain);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds a menu only for the purchased list, with entries for the actions the manager allows
	 * on the selected ticket; an empty list of actions leaves the menu without header or items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.equals(purchasedTicketsView)){
			List<ITicketingManager.TicketActions> availableTicketActions = ticketingManager.getTicketActions(selectedPurchasedTicket);
			if(availableTicketActions.isEmpty()==true){
				return;
			}
			menu.setHeaderTitle(selectedPurchasedTicket.getTitle());
			if(availableTicketActions.contains(ITicketingManager.TicketActions.DELETE)){
				menu.add(0, MENU_ITEM_DELETE_PURCHASED_TICKET, 0, R.string.delete);
			}
			if(availableTicketActions.contains(ITicketingManager.TicketActions.REPURCHASE)){
				menu.add(0, MENU_ITEM_PURCHASE_AGAIN_TICKET, 1, R.string.repurchase_ticket);
			}
		}
	}

	/**
	 * Sets up the screen: the window feature must be requested before content is set, the adapter
	 * and title strip depend on purchased-ticket support, the error button is prepared, and VBS
	 * web backends get their ticket mapping.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_list);

		View root = findViewById(R.id.line_disruption_list_root);
		// The action bar wraps views found under the root, so getActionBarController works only
		// after this line.
		setActionBar(new ActionBarController(root, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));

		if (ticketingManager.isTicketingEnabled())
		{
			actionBar.setText(getString(R.string.ticket_purchase));
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// Margins follow the activity padding; with a padding of 16 the right margin is 16 and the
		// top and bottom margins are 8 each.
		layoutParams.rightMargin = activityPadding;
		layoutParams.bottomMargin = activityPadding / 2;
		layoutParams.topMargin = activityPadding / 2;

		progressBarAction = new ProgressViewWithText(getApplicationContext());
		progressBarAction.setText(R.string.purchasing);
		progressBarAction.setLayoutParams(layoutParams);

		Bundle bundle = getIntent().getExtras();

		specificTrip = false;
		if( bundle != null && bundle.containsKey(INTENT_EXTRA_TRIP_SELECTED))
		{
			specificTrip = true;
		}

		ViewPager mViewPager = (ViewPager)findViewById(R.id.ticket_view_pager);
		// The two-page adapter needs ticketing enabled and purchased-ticket management for the
		// null backend; otherwise a single page is used and the title strip below is hidden.
		mViewPager.setAdapter(ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null) ? new TicketsPagerAdapterWithTicketingSupport(specificTrip) : new TicketsPagerAdapter(specificTrip));

		// Bind the title indicator to the adapter
		TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
		{
			titleIndicator.setViewPager(mViewPager);
		} else
		{
			titleIndicator.setVisibility(View.GONE);
		}

		initErrorView();


		for(TicketingManager.TicketingBackend ticketingBackend : ticketingManager.getTicketingBackends()) {
			if (ticketingBackend.mobileTicketing instanceof VBSWebTicketing) {

				try {
					VBSWebTicketing vbsWebTicketing = (VBSWebTicketing) ticketingBackend.mobileTicketing;
					// Reads the asset "vbsticketing_tickets.csv" line by line as UTF-8; any
					// failure is printed and the screen continues without the mapping.
					vbsWebTicketing.loadTicketMapping(TextHelper.readByLine(getApplicationContext().getAssets().open("vbsticketing_tickets.csv"), "UTF-8"));
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		String ua = AppConfig.getInstance().GoogleAnalytics_UA;
		// Analytics start only for a non-empty id; onDestroy stops them.
		if(ua != null && ua.length() > 0)
		{
			StateManager.getInstance().startGoogleAnalytics(ua, getApplication());
		}

		currentTicketingActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();
	}

	/**
	 * Unregisters under the same condition used to register in onResume, so the two calls stay
	 * paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
						{
			unregisterReceiver(timeTickReceiver);
		}
	}

	/**
	 * Refreshes the progress view and the cart, and handles a one-click purchase passed in as a
	 * global value. finish does not return from this method, so the rest of it still runs after
	 * the call.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(isOnlyForRedirect==true){
			finish();
		}
		StateManager.getInstance().changeToState(STATE_TICKET_LIST);

		if (ticketingManager.isTicketingEnabled())
		{
			getActionBarController().removeAction(progressBarAction);
			ticketingManager.isPurchasingGoingOn();

			if (shoppingCartView != null){
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
			}
			// The one-click ticket is removed from the globals so it is bought only once; it goes
			// to the first backend, and the redirect flag makes the next resume finish the
			// activity.
			if (ticketingManager.getTicketingBackends().size()>0 && GlobalDataManager.getInstance().hasGlobalValue("TabbedTicketingActivity.OneClickPurchase")) {

				TicketingManager.TicketingBackend ticketingBackend = ticketingManager.getTicketingBackends().get(0);
				Ticket ticket = (Ticket) GlobalDataManager.getInstance().getGlobalValue("TabbedTicketingActivity.OneClickPurchase");
				GlobalDataManager.getInstance().removeGlobalValue("TabbedTicketingActivity.OneClickPurchase");

				ticket.setSelectedTicketingBackend(ticketingBackend.mobileTicketing.getName());
				initiatePurchaseProcess(ticket);

				isOnlyForRedirect = true;
			}
		}

		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
		{
			registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}

	/**
	 * Receives the system's once-a-minute time tick so the purchased list can update itself; it is
	 * registered only when the purchased page exists.
	 */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			purchasedTicketsView.timeTick();
		}
	};

	/**
	 * Must be called before anything reads the controller; onCreate does so right after setting
	 * the content.
	 */
	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * Switches pages with a smooth scroll, using the two-page adapter's indices.
	 */
	protected void showAvailableTicketsTab() {
		ViewPager pager = (ViewPager) findViewById(R.id.ticket_view_pager);
		pager.setCurrentItem(TicketsPagerAdapterWithTicketingSupport.ITEM_INDEX_AVAILABLE_TIckets, true);
	}


	protected void showPurchasedTicketsTab() {
		ViewPager pager = (ViewPager) findViewById(R.id.ticket_view_pager);
		pager.setCurrentItem(TicketsPagerAdapterWithTicketingSupport.ITEM_INDEX_PURCHASED_TICKETS, true);
	}

	/**
	 * Dual-pane looks up a view with id "ticket" by name at runtime; getIdentifier returns 0 when
	 * the layout has none, and then nothing happens. Otherwise the details activity opens at the
	 * list position, and its result comes back through onActivityResult.
	 */
	protected void showTicket(Ticket ticket, int position, long id)
	{
		if (dualPane)
		{
			int ticketResourceId = getResources().getIdentifier("ticket", "id", getPackageName());
			if (ticketResourceId > 0)
			{
				LinearLayout rootView = (LinearLayout) findViewById(ticketResourceId);
				rootView.removeAllViews();
				// Replaces whatever ticket was shown before with the manager's view for this
				// ticket.
				rootView.addView(ticketingManager.createTicketView(this, ticket, null));

				purchasedTicketsView.selectItemAtIndex(position);
			}
		} else
		{
			Intent ticketDetails = new Intent(getApplicationContext(), TicketDetailsActivity.class);
			ticketDetails.putExtra("ticket_index", Integer.valueOf(position));
			startActivityForResult(ticketDetails, INTENT_REQUEST_CODE_TICKET_DETAILS);
		}
	}
}
