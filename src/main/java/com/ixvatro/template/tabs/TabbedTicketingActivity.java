/*
 * Runs a ticketing screen embedded in a host tab that swaps its whole content inside one
 * LinearLayout among six page states: available tickets, purchased tickets, ticket details,
 * shopping cart, additional ticket options and option input. Each page builder calls switchState,
 * which records the state on a history list and empties the root view, then inflates the page and
 * asks the shared ticketing manager to load its data. The manager answers through
 * TicketingListener callbacks, which hop onto the UI thread and fill whichever page views
 * currently exist. The back key pops the history list and rebuilds the earlier page through
 * switchToSubpage, and a ticket click enters initiatePurchaseProcess, which may ask for login,
 * open the options page or put the ticket straight into the cart. onCreateAsTab has to run first,
 * because it sets mainActivity and rootView, which most methods dereference.
 */
package com.ixvatro.template.tabs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.EllipsizingTextView;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.ui.views.SearchableListView;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI.TicketDetailsViewCallback;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.ShoppingCart.ShoppingCartItem;
import com.ixvatro.efa.ticketing.ShoppingCart.ShoppingCartViewCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView.AvailableTicketsListViewListener;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView.PurchasedTicketsListViewCallback;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.ixvatro.template.TicketOptionsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This activity implements the ticketing frontend.
 *
 * A toggle button (Available Tickets/Purchased Tickets) switches between the available tickets
 * and the tickets already purchased by the user.
 *
 * All necessary steps of the ticket purchase workflow are included in this activity.
 */
public class TabbedTicketingActivity extends TabableActivity
        implements OdvInputSeparatedFieldsListview.OdvInputListViewListener,
        ITicketingManager.TicketingListener {
    /**
     * Dialog Ids.
     */
    protected static final int DIALOG_ID_DATE = 0;
    protected static final int DIALOG_ID_TIME = 1;
    /**
     * Handled in onCreateDialog, which builds this dialog from the ticketing manager's
     * authentication view and adds the pending ticket to the cart once the user has logged in.
     */
    private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;

    /**
     * Static, so the trip assigned in onResume when the show-available-tickets flag is present is
     * shared by all instances; the loading paths read the trip from global data under
     * "SelectedTrip" instead of from this field.
     */
    static Trip selectedTrip = new Trip();
    /**
     * States.
     */
    private static final int STATE_AVAILABLE_TICKETS_LIST = 0;
    private static final int STATE_PURCHASED_TICKETS_LIST = 1;
    private static final int STATE_TICKET_DETAILS = 2;
    private static final int STATE_SHOPPING_CART = 3;
    private static final int STATE_ADDITIONAL_TICKET_OPTIONS = 4;
    /**
     * These codes are what stateKeeper and currentState hold; switchToSubpage maps each one back
     * to its page builder, and the initial currentState of -1 is rebuilt as the available tickets
     * list.
     */
    private static final int STATE_ADDITIONAL_TICKET_OPTIONS_INPUT = 5;
    /**
     * Tab tag to store the last active tab in application preferences.
     */
    public static final String TAB_TAG = "TabbedTicketingTag";
    /**
     * The Ticketing Manager takes care of everything ticketing.
     *
     * @see ITicketingManager
     */
    ITicketingManager ticketingManager;
    /**
     * Temporarily saves the ticket while performing all necessary steps before the ticket purchase is actually initiated.
     */
    private Ticket ticketAboutToPurchased;
    /**
     * Contains the view for the active page / current state. Content is changed on state switches.
     */
    private LinearLayout rootView;
    /**
     * Temporarily saves the ticket option selected by the user when the ticket option inputs were shown in this activity.
     */
    protected TicketOption activeTicketOption;
    /**
     * The mainActivity is the parent activity displaying this activity of a tab while embedded in a tab.
     *
     * @see MdvTabActivity
     */
    private MdvTabActivity mainActivity;
    /**
     * Shows the view showing available tickets.
     */
    private AvailableTicketsListView availableTicketsListView;
    /**
     * Shows the view listing currently purchased tickets.
     */
    private PurchasedTicketsListView purchasedTicketsView;
    /**
     * Shows the view for the shopping cart.
     */
    private ShoppingCart shoppingCartView;
    /**
     * Shows the current state of the ticket purchase.
     */
    private ProgressViewWithText progressBarAction;
    /**
     * Called when receiving the <code>android.intent.action.TIME_TICK</code> intent.
     * <p>
     * If delivered, the whole ticket list is updated because of the changing time from which the tickets will be / are already valid.
     * This is called on every minute for the whole system time. This should make sure, that the purchased tickets are displayed
     * correctly (the display of the time when the ticket is valid from is <em>20 min.</em> if the ticket begins in 20 minutes).
     *
     * @see #registerReceiver(BroadcastReceiver, IntentFilter)
     * @see #exitPurchasedTicketsListView()
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // purchasedTicketsView stays null until the purchased list page has been built once,
            // so ticks arriving before that are ignored.
            if (purchasedTicketsView != null)
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Recomputes the relative start times shown in the purchased list;
                        // runOnUiThread keeps this view update on the UI thread.
                        purchasedTicketsView.timeTick();
                    }
                });
        }
    };
    /**
     * The page currently shown; -1 means no page has been built yet, which switchToSubpage treats
     * the same as the available tickets list.
     */
    private int currentState = -1;
    /**
     * History stack of page states with the current page on top; switchState pushes only when the
     * top differs, and onKeyDown pops entries to find the page to return to.
     */
    private final List<Integer> stateKeeper = new ArrayList<>();
    /**
     * The most recently started option-data loader; loader callbacks compare themselves with this
     * field and drop results once a newer loader has replaced them.
     */
    private GenericCollectionLoaderListener loader;
    /**
     * Id given to the list created on the option input page, so the loader callbacks can find that
     * list again through findViewById.
     */
    private int listViewId;
    /**
     * Footer of the options list holding the fare, progress and verification text; it stays null
     * unless the manager enables it, and the verification callbacks return early while it is null.
     */
    private View additionalTicketOptionsPageFooterView;
    /**
     * Set by onResume when a one-click ticket arrives; it makes onAvailableTicketsLoaded look the
     * ticket up and start the purchase, makes initiatePurchaseProcess go to the cart page, and is
     * cleared by switchToShoppingCart once it has shown its hint.
     */
    boolean oneClickPurchaseIsGoingOn = false;
    /**
     * Global data key which contains the ticket which shall be purchased through one-click-purchase.
     */
    public static final String TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE = "TabbedTicketingActivity.OneClickPurchase";

    /**
     * Global data key which contains the information that the available tickets should be shown directly.
     */
    public static final String TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS = "TabbedTicketingActivity.ShowAvailableTickets";

    /**
     * The manager comes from a singleton, so it is available before onCreateAsTab; it is bound to
     * the host activity only later through inject.
     */
    public TabbedTicketingActivity() {
        ticketingManager = TicketingManager.getInstance();
    }

    /**
     * Sorts the three loading and purchase exception kinds; any other MobileTicketingException
     * subtype falls through all checks and shows nothing.
     */
    @Override
    public void onTicketingError(final MobileTicketingException exception) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A failed purchase shows only the dialog, because no list view holds a waiting
                // state for it.
                if (exception instanceof PurchaseTicketException) {
                    showErrorDialog(exception.getMessage());
                    return;
                }

                if (exception instanceof AvailableTicketsLoadingException) {
                    showErrorDialog(exception.getMessage());
                    // The list view may not exist yet if the error arrives before the available
                    // page was ever built.
                    if (availableTicketsListView != null)
                        availableTicketsListView.setStateError(exception.getMessage());
                    return;
                }

                if (exception instanceof PurchasedTicketsLoadingException) {
                    showErrorDialog(exception.getMessage());
                    // Puts the purchased list into its error state instead of leaving its waiting
                    // indicator running.
                    if (purchasedTicketsView != null) {
                        purchasedTicketsView.setStateError();
                    }
                    return;
                }
            }
        });
    }

    @Override
    public void onShoppingCartChanged(final List<ShoppingCartItem> items) {
        // Keeps both cart views in step with the manager: the compact cart on the available page
        // and the maximized cart page.
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (shoppingCartView != null) {
                    // shoppingCartView is the compact cart from the last available-page build; it
                    // may belong to a page no longer attached, which does no harm here.
                    shoppingCartView.setItems(items);
                }

                // An emptied cart makes the maximized cart page pointless, so the screen returns
                // to the page the cart was opened from.
                if (items.size() == 0 && currentState == STATE_SHOPPING_CART) {
                    switchToPreviousState();
                } else {
                    // The tag is the one set in switchToShoppingCart, so this finds the maximized
                    // cart only while that page is in rootView.
                    View shoppingCartView = rootView.findViewWithTag("ShoppingCart.Maximized");
                    if (shoppingCartView != null && shoppingCartView instanceof ShoppingCartView) {
                        ((ShoppingCartView) shoppingCartView).setItems(items);
                    }
                }
            }
        });
    }

    /*

	Tab Switch Management

	 */
    @Override
    public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup container, Bundle savedInstanceState) {
        MDVLogger.v("TicketingUI", "#onCreateAsTab");
        // The host activity provides the UI thread, resources, context and action bar for
        // everything this embedded activity shows.
        this.mainActivity = mainActivity;
        // The container has to be a LinearLayout, otherwise this cast throws; it becomes the
        // single view whose children are replaced on each page switch.
        rootView = (LinearLayout) container;
        rootView.setOrientation(LinearLayout.VERTICAL);
        try {
            // A failed injection is only printed, and tab creation carries on with the manager as
            // it is.
            ticketingManager.inject(mainActivity);
        } catch (MobileTicketingException e) {
            e.printStackTrace();
        }

        // Layout for the purchase progress indicator that onTicketPurchaseProgressUpdate adds to
        // and removes from the host action bar.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.rightMargin = 10;
        lp.bottomMargin = 5;
        lp.topMargin = 5;
        // Built once here and reused for every purchase, so adding and removing it never creates a
        // new view.
        progressBarAction = new ProgressViewWithText(getApplicationContext());
        progressBarAction.setText(R.string.purchasing);
        progressBarAction.setLayoutParams(lp);

        updateActionBarActions();

        // Marks the tab as created for the TabableActivity base class.
        setCreated(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the purchased list page unregisters the time-tick receiver, so no ticks reach a
        // tab in the background.
        exitSubpage();
        // Remembers this tab under "LastMajorTab" so the host can reopen it.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
    }

    @Override
    public void onResume() {
        // Picks one of three entries: a pending one-click purchase, a request to show the
        // available tickets, or a rebuild of the page from history.
        super.onResume();
        updateActionBarActions();
        MDVLogger.d("TicketingUI", "onResume currentState: " + currentState);

        String selectedTripKey = "SelectedTrip";
        if (GlobalDataManager.getInstance().hasGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE)) {
            // The ticket is read and then removed from global data, so a later resume does not
            // start the same one-click purchase again.
            ticketAboutToPurchased = (Ticket) GlobalDataManager.getInstance().getGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE);
            GlobalDataManager.getInstance().removeGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE);

            Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue(selectedTripKey);

            // The purchase goes on in onAvailableTicketsLoaded, which looks for a loaded ticket
            // whose uid matches ticketAboutToPurchased.
            ticketingManager.loadAvailableTickets(selectedTrip, mainActivity);
            oneClickPurchaseIsGoingOn = true;
        } else if (GlobalDataManager.getInstance().hasGlobalValue(TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS)) {
            GlobalDataManager.getInstance().removeGlobalValue(TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS);
            this.selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue(selectedTripKey);
            // Clearing the history makes the available list the only entry, so a back press from
            // it leaves the tab.
            stateKeeper.clear();
            switchToAvailableTicketsListViews(true);
        } else {
            // rely on history
            switchToSubpage();
        }
    }

    /**
     * Switches the state to the given state.
     *
     * The state is added to the history stack which is used to determine a previous state on back presses.
     *
     * The ListView containing the current page is cleared and has to be re-generated by the page switch function.
     *
     * @param state The state to enter.
     *
     * @see #switchToAvailableTicketsListViews(boolean)
     * @see #switchToPurchasedTicketsListView()
     * @see #switchToShoppingCart()
     * @see #switchToTicketDetails()
     * @see #switchToAdditionalTicketOptions()
     * @see #switchToAdditionalTicketOptionsInput()
     * @see #onKeyDown(int, KeyEvent)
     */
    protected void switchState(int state) {
        // currentState is set before the push, so a page builder called from onKeyDown re-pushes
        // the state it returns to.
        currentState = state;

        // avoid double entries
        if (stateKeeper.size() == 0) {
            stateKeeper.add(currentState);
        } else // check if differentiates
        if (stateKeeper.get(stateKeeper.size() - 1) != currentState) {
            stateKeeper.add(currentState);
        }

        MDVLogger.v("TicketingUI", "HistoryStack#add" + stateKeeper);

        // clear current view
        rootView.removeAllViews();
    }

    /**
     * Switches to the state which was active before the current state.
     */
    protected void switchToPreviousState() {
        // implement exact behavior because of history stack as stack on the back button
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Switches the state to show the available tickets.
     *
     * @param addToStack Currently unused; the state is always added to the history stack. See {@link #switchState(int)} for details.
     */
    protected void switchToAvailableTicketsListViews(boolean addToStack) {
        switchState(STATE_AVAILABLE_TICKETS_LIST);

        rootView.removeAllViews();

        /*
         * on click listeners for tabs
         */
        addTicketListButtonbar(true);

        // Inflated without a parent, which is why the layout params are set by hand below before
        // the container is added.
        LinearLayout ticketListContainer = (LinearLayout) View.inflate(mainActivity, R.layout.available_tickets, null);

        availableTicketsListView = (AvailableTicketsListView) ticketListContainer.findViewById(R.id.ticket_list);
        availableTicketsListView.setInteractiveViews(true);
        // The list shows its waiting state until onAvailableTicketsLoaded delivers tickets or
        // onTicketingError switches it to error.
        availableTicketsListView.setStateWaiting();

        availableTicketsListView.setListener(availableTicketsListViewListener);
        android.widget.LinearLayout.LayoutParams availableTicketsListViewLayoutParams = UIHelper.generateLLParamsMatchParentWrapContent();
        // A weight of 1 lets the list take all the height left under the toggle bar.
        availableTicketsListViewLayoutParams.weight = 1.0f;
        ticketListContainer.setLayoutParams(availableTicketsListViewLayoutParams);
        rootView.addView(ticketListContainer);

        // The field now points to this page's compact cart; onShoppingCartChanged and
        // onAvailableTicketsLoaded update it, and shoppingCartViewCallback handles its buttons.
        shoppingCartView = (ShoppingCart) ticketListContainer.findViewById(R.id.shopping_cart);
        shoppingCartView.setCallback(shoppingCartViewCallback);
        // Seeded from the manager because the cart outlives page rebuilds and the new view starts
        // empty.
        shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());

        // Reads the trip from global data, not from the static field; the result arrives in
        // onAvailableTicketsLoaded.
        Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        ticketingManager.loadAvailableTickets(selectedTrip, mainActivity);
    }

    /**
     * Switches the state to show the purchased tickets.
     */
    protected void switchToPurchasedTicketsListView() {
        switchState(STATE_PURCHASED_TICKETS_LIST);

        // false highlights the Purchased toggle and its indicator.
        addTicketListButtonbar(false);

        LinearLayout ticketListContainer = (LinearLayout) View.inflate(mainActivity, R.layout.purchased_tickets, null);
        android.widget.LinearLayout.LayoutParams purchasedTicketsViewLayoutParams = UIHelper.generateLLParamsMatchParentWrapContent();
        purchasedTicketsViewLayoutParams.weight = 1.0f;
        ticketListContainer.setLayoutParams(purchasedTicketsViewLayoutParams);
        rootView.addView(ticketListContainer);

        // Stored in a field so the tick receiver, the loading callbacks and the progress updates
        // can reach this page's list.
        purchasedTicketsView = (PurchasedTicketsListView) ticketListContainer.findViewById(R.id.ticket_list);
        purchasedTicketsView.setStateWaiting();
        purchasedTicketsView.setCallback(new PurchasedTicketsListViewCallback() {
            @Override
            public void onTicketLongClicked(View view, Ticket ticket) {

            }

            @Override
            public void onTicketClicked(View view, Ticket ticket, int index, long id) {
                // The manager holds the chosen ticket, and switchToTicketDetails reads it back
                // through getDisplayedTicket.
                ticketingManager.setDisplayedTicket(ticket);
                switchToTicketDetails();
            }
        });

        // The result arrives in onPurchasedTicketsLoaded, or in onTicketingError on failure.
        ticketingManager.loadPurchasedTickets();

        // Uses the same condition as exitPurchasedTicketsListView, so the unregister there only
        // runs in cases where this registration ran.
        if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
            mainActivity.registerReceiver(timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
    }

    /**
     * Adds the header list buttonbar, which contains the toggle buttons for selecting which list to be shown (available tickets
     * or purchased tickets).
     *
     * @param isAvailableTicketsList Indicates, whether the available tickets or the purchased tickets toggle button must be
     *                               highlighted.
     */
    @SuppressLint("NewApi")
    protected void addTicketListButtonbar(boolean isAvailableTicketsList) {
        LinearLayout buttonbar = new LinearLayout(mainActivity);
        // Vertical container holding three rows: the toggle buttons, the indicator bars and a
        // divider stripe.
        buttonbar.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
        buttonbar.setBackgroundColor(Color.YELLOW);
        buttonbar.setOrientation(LinearLayout.VERTICAL);

        // top button bar with Available and Purchased
        LinearLayout topButtonbar = new LinearLayout(mainActivity);
        topButtonbar.setOrientation(LinearLayout.HORIZONTAL);
        topButtonbar.setBackgroundColor(Color.BLACK);
        topButtonbar.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());

        // Both buttons share these params, and their equal weight of 1 splits the row width in
        // half.
        LayoutParams btnbarTabLp = UIHelper.generateLLParamsMatchParentWrapContent();
        btnbarTabLp.weight = 1.0f;

        Button availableBtn = new Button(mainActivity);
        availableBtn.setLayoutParams(btnbarTabLp);
        availableBtn.setText(mainActivity.getString(R.string.available).toUpperCase());
        // The active list's button is white and bold, the other one light grey.
        availableBtn.setTextColor(isAvailableTicketsList ? Color.WHITE : Color.LTGRAY);

        if (isAvailableTicketsList) {
            availableBtn.setTypeface(null, Typeface.BOLD);
        }
        // Removing the background leaves only the text, so the indicator row underneath marks the
        // active list.
        availableBtn.setBackgroundDrawable(null);
        availableBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the available page and reloads its tickets even when that page is
                // already on screen.
                switchToAvailableTicketsListViews(true);
            }
        });
        topButtonbar.addView(availableBtn);

        Button purchasedBtn = new Button(mainActivity);
        purchasedBtn.setLayoutParams(btnbarTabLp);
        purchasedBtn.setText(mainActivity.getString(R.string.purchased).toUpperCase());
        if (!isAvailableTicketsList) {
            purchasedBtn.setTypeface(null, Typeface.BOLD);
        }
        purchasedBtn.setTextColor(isAvailableTicketsList ? Color.LTGRAY : Color.WHITE);
        purchasedBtn.setBackgroundDrawable(null);
        purchasedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also pushes the purchased state and registers the tick receiver, through
                // switchToPurchasedTicketsListView.
                switchToPurchasedTicketsListView();
            }
        });
        topButtonbar.addView(purchasedBtn);

        buttonbar.addView(topButtonbar);

        // The bar is attached to rootView before its indicator row and stripe are added; views
        // added later still show inside it.
        rootView.addView(buttonbar);

        // middle indicator row
        int colorCorporateIdentityPrimaryColor = getResources().getColor(R.color.corporate_identity_primary_color);
        LinearLayout indicatorRow = new LinearLayout(mainActivity);
        indicatorRow.setOrientation(LinearLayout.HORIZONTAL);
        indicatorRow.setBackgroundColor(Color.BLACK);
        buttonbar.addView(indicatorRow);

        LayoutParams indicatorLayoutParams = UIHelper.generateLLParamsMatchParentWrapContent();
        indicatorLayoutParams.weight = 1.0f;
        // The container padding is truncated to whole pixels for the margins on both sides of each
        // indicator.
        indicatorLayoutParams.leftMargin = (int) UIHelper.getContainerPadding(mainActivity.getApplicationContext());
        indicatorLayoutParams.rightMargin = (int) UIHelper.getContainerPadding(mainActivity.getApplicationContext());

        ImageView indicator1 = new ImageView(mainActivity);
        indicator1.setMinimumHeight(10);
        indicator1.setMaxHeight(10);
        // The indicator under the active button takes the primary color and the other stays black,
        // giving a 10 pixel underline under the active list.
        int c = isAvailableTicketsList ? colorCorporateIdentityPrimaryColor
                : Color.BLACK;
        indicator1.setBackgroundColor(c);
        indicator1.setLayoutParams(indicatorLayoutParams);
        indicatorRow.addView(indicator1);

        ImageView indicator2 = new ImageView(mainActivity);
        indicator2.setMinimumHeight(10);
        indicator2.setMaxHeight(10);
        c = !isAvailableTicketsList ? colorCorporateIdentityPrimaryColor : Color.BLACK;
        indicator2.setBackgroundColor(c);
        indicator2.setLayoutParams(indicatorLayoutParams);
        indicatorRow.addView(indicator2);

        // bottom stripe as divider
        ImageView view = new ImageView(mainActivity);
        view.setBackgroundColor(colorCorporateIdentityPrimaryColor);
        view.setMaxHeight(5);
        view.setMinimumHeight(5);
        buttonbar.addView(view);
    }

    /**
     * Helper to leave the current page.
     */
    protected void exitSubpage() {
        // Only the purchased list page holds a resource that must be released on leaving; the
        // other states need nothing.
        switch (currentState) {
            case STATE_PURCHASED_TICKETS_LIST:
                exitPurchasedTicketsListView();
                break;
        }
    }

    /**
     * Stops listening for time tick intents when leaving the purchased tickets list.
     *
     * @see #switchToPurchasedTicketsListView()
     * @see #onPause()
     */
    private void exitPurchasedTicketsListView() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets this be called whether or not the registration happened.
        try {
            if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
                mainActivity.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            // nothing to do
        }
    }

    /**
     * Shows the ticket stored by the purchased list click; the manager builds the whole details
     * view, and the callback actions are left empty here.
     */
    protected void switchToTicketDetails() {
        switchState(STATE_TICKET_DETAILS);

        LinearLayout ticketDetailsView = ticketingManager.createTicketView(mainActivity,
                ticketingManager.getDisplayedTicket(), new TicketDetailsViewCallback() {

                    @Override
                    public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticket) {

                    }

                    @Override
                    public void onTicketDetailsActionDeleteTicket(View view, Ticket ticket) {
                        // currently unused
                    }
                });
        // The container_margin dimension, truncated to pixels, pads all four sides of the details
        // view.
        int cm = (int) getResources().getDimension(R.dimen.container_margin);
        ticketDetailsView.setPadding(cm, cm, cm, cm);
        rootView.addView(ticketDetailsView);
    }

    /**
     * Switches the state to show shopping cart with tickets put into shopping cart by the user (before the tickets
     * are actually purchased).
     */
    protected void switchToShoppingCart() {
        // Opens the maximized cart page, either from the compact cart's checkout button or from a
        // one-click purchase.
        switchState(STATE_SHOPPING_CART);

        ShoppingCartView maximizedShoppingCart = new ShoppingCartView(mainActivity);
        // onShoppingCartChanged finds this view by its tag to push cart changes to it.
        maximizedShoppingCart.setTag("ShoppingCart.Maximized");
        android.widget.LinearLayout.LayoutParams maximizedShoppingCartLayoutParams = UIHelper
                .generateLLParamsMatchParentWrapContent();
        maximizedShoppingCartLayoutParams.weight = 1.0f;
        maximizedShoppingCart.setLayoutParams(maximizedShoppingCartLayoutParams);
        rootView.addView(maximizedShoppingCart);

        LinearLayout disclaimerView = ticketingManager.createShoppingCartDisclaimerView(mainActivity);
        // The disclaimer is optional; it is set only when the manager supplies one.
        if (disclaimerView != null)
            maximizedShoppingCart.setDisclaimer(disclaimerView);

        maximizedShoppingCart.setCallback(new ShoppingCartViewCallback() {

            @Override
            public void onRemoveShoppingCartItem(ShoppingCartItem item) {
                Ticket ticket = (Ticket) item;
                // The view is refreshed when the manager reports the change through
                // onShoppingCartChanged.
                ticketingManager.removeTicketFromShoppingCart(ticket);
            }

            @Override
            public void onPurchaseMoreTicketsButtonClicked() {
                switchToPreviousState();
            }

            @Override
            public void onClearButtonClicked() {
                // Going back before clearing means that, if the manager reports the emptied cart,
                // onShoppingCartChanged no longer sees the cart state and does not pop the history
                // a second time.
                switchToPreviousState();
                ticketingManager.clearShoppingCart();
            }

            @Override
            public void onCheckoutButtonClicked() {
                // directly switch to the purchased tickets list, then start the purchase
                switchToPurchasedTicketsListView();
                ticketingManager.purchaseTickets();
            }
        });
        maximizedShoppingCart.setItems(ticketingManager.getTicketsInShoppingCart());
        // Clearing the flag here shows the hint once, and later available-ticket loads go back to
        // their normal handling.
        if (oneClickPurchaseIsGoingOn) {
            oneClickPurchaseIsGoingOn = false;

            AlertDialog.Builder builder = new Builder(mainActivity);
            builder.setTitle(R.string.hint);
            builder.setMessage(R.string.immediate_travel_commencement);
            builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Switches the state to show the additional ticket options for ticket about to purchase.
     *
     * @see #switchToAdditionalTicketOptionsInput()
     */
    @SuppressLint("InflateParams")
    private void switchToAdditionalTicketOptions() {
        // Needs ticketAboutToPurchased to be set, since its name, options and fare fill this page.
        switchState(STATE_ADDITIONAL_TICKET_OPTIONS);

        LinearLayout rv = new LinearLayout(mainActivity);
        rv.setOrientation(LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams rvLayoutParams = UIHelper.generateLLParamsMatchParentWrapContent();
        rvLayoutParams.weight = 1.0f;
        rv.setLayoutParams(rvLayoutParams);
        // Inflated straight into rv, so the layout's ok button, cancel button, title and list are
        // found through rv.
        View.inflate(mainActivity, R.layout.additional_ticket_options_body, rv);
        rootView.addView(rv);

        // The header shows the ticket name followed by the options label
        TextView title = (TextView) rv.findViewById(R.id.title);
        title.setText(ticketAboutToPurchased.getName() + " - " + mainActivity.getString(R.string.options));

        View okButton = rv.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the ticket stored in the manager by initiatePurchaseProcess, which is the
                // same object whose options this page edits.
                ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
                switchToPreviousState();
            }
        });
        Button cancelButton = (Button) rv.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option is reset so the values picked on this page are dropped before
                // leaving.
                for (TicketOption to : ticketAboutToPurchased.getTicketOptions())
                    to.reset();
                switchToPreviousState();
            }
        });

        // The manager decides whether confirmation is manual; without the buttons this page has no
        // way of its own to add the ticket.
        if (!ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity()) {
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }

        // The adapter shows the ticket's options in list order, so a row position is also an index
        // into getTicketOptions.
        TicketOptionsAdapter adapter = new TicketOptionsAdapter(mainActivity.getApplicationContext(), ticketAboutToPurchased);
        ListView list = (ListView) rv.findViewById(R.id.container);

        // possibly add footerview
        if (ticketingManager.additionalTicketOptionsFooterViewEnabled(ticketAboutToPurchased)) {
            additionalTicketOptionsPageFooterView = View.inflate(getApplicationContext(),
                    R.layout.additional_ticketoptions_footerview, null);
            list.addFooterView(additionalTicketOptionsPageFooterView);

            final EllipsizingTextView verificationInfo = (EllipsizingTextView) additionalTicketOptionsPageFooterView
                    .findViewById(R.id.verificationInfo);

            // toggle mechanism for the verification info
            verificationInfo.setMaxLines(3);
            verificationInfo.setOnClickListener(new OnClickListener() {
                // The flag lives in this listener, so each footer keeps its own expanded state;
                // clicks switch between three lines and unlimited lines.
                boolean isMax = false;

                @Override
                public void onClick(View v) {
                    isMax = !isMax;
                    verificationInfo.setMaxLines(isMax ? Integer.MAX_VALUE : 3);
                }
            });

            // provider icon
            ImageView providerIcon = (ImageView) additionalTicketOptionsPageFooterView.findViewById(R.id.providerIcon);
            Resources resources = getApplicationContext().getResources();
            // getIdentifier returns 0 when there is no drawable named "tn_" followed by the
            // traffic network id, so the icon is only set when a matching drawable exists.
            int resourceId = resources.getIdentifier("tn_" + ticketAboutToPurchased.getTrafficNetworkId(), "drawable",
                    getApplicationContext().getPackageName());
            if (resourceId > 0 && providerIcon != null)
                providerIcon.setImageResource(resourceId);
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ignore clicks on the footerview
                if (additionalTicketOptionsPageFooterView != null
                        && view.equals(additionalTicketOptionsPageFooterView)) {
                    // don't do anything
                } else {
                    activeTicketOption = ticketAboutToPurchased.getTicketOptions().get(position);
                    // The option type picks the editor: a date picker, or the input page when the
                    // value is "fieldDateYearMonthDay"; a time picker for "time"; the input page
                    // for origin, destination, zone, user and via; other types do nothing.
                    if (activeTicketOption.type.equals("validDateFrom")) {
                        if (!activeTicketOption.value.equals("fieldDateYearMonthDay"))
                            showDialog(DIALOG_ID_DATE);
                        else
                            switchToAdditionalTicketOptionsInput();
                    } else if (activeTicketOption.type.equals("time")) {
                        showDialog(DIALOG_ID_TIME);
                    } else if (activeTicketOption.type.equals("origin")
                            || activeTicketOption.type.equals("destination")
                            || activeTicketOption.type.equals("zone")
                            || activeTicketOption.type.equals("user")
                            || activeTicketOption.type.equals("via"))
                        switchToAdditionalTicketOptionsInput();
                }

            }
        });

        // Checks the current options straight away so the OK button and footer reflect them
        // without waiting for a user edit.
        updateOKButtonStateInAdditionalTicketOptionsState();
    }

    @SuppressWarnings("deprecation")
    protected void updateOKButtonStateInAdditionalTicketOptionsState() {
        // Verification is asynchronous: onStarted shows the progress indicator and clears the
        // fare, and onFinished enables OK and fills in the fare and verification text; both hop to
        // the UI thread.
        ticketingManager.verifyTicketOptions(ticketAboutToPurchased, new IGenericProgressListener() {

            @Override
            public void onProgress(long maxNumberOfSteps, long currentStep) {
                // nothing to do
            }

            @Override
            public void onFinished(boolean succeeded, final String userInfo) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // findViewById looks into rootView, so a null button means another page is
                        // shown now and this late result is ignored.
                        View okButton = findViewById(R.id.ok_button);
                        if (okButton != null) {
                            okButton.setEnabled(succeeded);
                        } else
                            return; // not in the options view

                        // Without the footer only the OK button state matters, so the rest is
                        // skipped.
                        if (additionalTicketOptionsPageFooterView == null)
                            return;

                        additionalTicketOptionsPageFooterView.findViewById(R.id.progress).setVisibility(View.GONE);
                        TextView fareView = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.fare);
                        fareView.setVisibility(View.VISIBLE);

                        // check if all ticket options are valid, in order to show fare
                        boolean isValid = true;
                        // isValid ends up false if any option is invalid; the fare is then left
                        // empty, as onStarted set it.
                        for (TicketOption to : ticketAboutToPurchased.getTicketOptions()) {
                            if (!to.isValid()) {
                                isValid = false;
                            }
                        }
                        if (isValid)
                            fareView.setText(ticketAboutToPurchased.getFormattedFare());

                        TextView verificationInfoView = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.verificationInfo);

                        String details = ticketAboutToPurchased.getDetails();
                        String tariffInfos = ticketAboutToPurchased.getTariffInfo();
                        // Details and tariff text are shown only for a successful check where both
                        // strings exist.
                        if (details != null && tariffInfos != null && succeeded) {
                            verificationInfoView.setText(details + "\n" + tariffInfos);

                            // Scroll to the bottom to show the fare
                            final ListView list = (ListView) findViewById(R.id.container);
                            // Posting runs the selection after the list has laid out the new
                            // footer text; getCount includes the footer, so count minus 1 is the
                            // footer row.
                            list.post(new Runnable() {
                                @Override
                                public void run() {
                                    list.setSelection(list.getCount() - 1);
                                }
                            });

                            // A ticket with no validDateFrom option gets the hint shown for
                            // tickets without a selectable start date.
                            if (ticketAboutToPurchased.findTicketOptionByType("validDateFrom") == null) {
                                AlertDialog.Builder builder = new Builder(mainActivity);
                                builder.setTitle(R.string.hint);
                                builder.setMessage(R.string.immediate_travel_commencement);
                                builder.setPositiveButton(R.string.ok,
                                        new android.content.DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }

                        if (!succeeded) {
                            // A non-empty message from the manager wins; otherwise the generic
                            // dynamic fare hint is shown.
                            if (userInfo != null && userInfo.length() != 0)
                                verificationInfoView.setText(userInfo);
                            else
                                verificationInfoView.setText(R.string.dynamic_fare_calculation_hint);
                        }

                    }
                });
            }

            @Override
            public void onStarted() {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // onStarted can run on pages without a footer, where there is nothing to
                        // reset.
                        if (additionalTicketOptionsPageFooterView == null)
                            return;

                        additionalTicketOptionsPageFooterView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        TextView fareView = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.fare);
                        fareView.setText("");
                        fareView.setVisibility(View.GONE);

                        ((TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.verificationInfo))
                                .setText(R.string.dynamic_fare_calculation_ongoing);
                    }
                });
            }
        });
    }

    /*
	 * Event handlers
	 */

    /**
     * Called when the user selected an input value for the active ticket option.
     */
    @Override
    public void onOdvInputListItemClicked(View view, String text, int index) {
        // Rows in the separated-fields list call into the same selection path as the plain list.
        additionalTicketOptionInputSelected(view, text, index);
    }

    /**
     * activeTicketOption was set by the options list click that opened the input page; the clicked
     * view is not read, which is why the plain list can pass null.
     */
    protected void additionalTicketOptionInputSelected(View clickedView, String listViewItemData, int position) {
        activeTicketOption.dataSelected(listViewItemData, position);

        // Re-verify the ticket
        ticketingManager.updateTicketOptions(ticketAboutToPurchased);

        // Change the view again
        switchToPreviousState();
    }

    protected void switchToAdditionalTicketOptionsInput() {
        // The list type depends on the option: a separated-fields search list when
        // complexSearchEnabled is set, otherwise a plain list with its search box hidden.
        switchState(STATE_ADDITIONAL_TICKET_OPTIONS_INPUT);

        LinearLayout rv = new LinearLayout(mainActivity);
        rv.setOrientation(LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams rvLayoutParams = UIHelper.generateLLParamsMatchParentWrapContent();
        rvLayoutParams.weight = 1.0f;
        rv.setLayoutParams(rvLayoutParams);
        View.inflate(mainActivity, R.layout.additional_ticketoptions_datainput_body, rv);
        rootView.addView(rv);

        // listContainer comes from the layout just inflated; showWaitingView and hideWaitingView
        // toggle it against the waiting view.
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.listContainer);
        if (activeTicketOption.complexSearchEnabled) {
            OdvInputSeparatedFieldsListview listView = new OdvInputSeparatedFieldsListview(mainActivity);
            // A free id inside the container, so findViewById(listViewId) in the loader callbacks
            // returns this list.
            listViewId = UIHelper.findUnusedId(container);
            listView.setId(listViewId);
            // Rows and the search button call back into onOdvInputListItemClicked and
            // onOdvInputSearchButtonClicked.
            listView.setListener(this);
            container.addView(listView);

            // Assigned before the load starts, so the equality check in the callbacks accepts this
            // loader's results.
            loader = new ComplexSearchLoaderListener();
        } else {
            SearchableListView listView = new SearchableListView(mainActivity);
            listView.hideSearchBox();
            listViewId = UIHelper.findUnusedId(container);
            listView.setId(listViewId);
            container.addView(listView);
            listView.setListener(new SearchableListView.SearchableListViewListener() {

                @Override
                public void onListItemClicked(String value, int id) {
                    // searchable listview does not hand over the view
                    additionalTicketOptionInputSelected(null, value, id);
                }
            });

            loader = new NoSearchLoaderListener();
        }

        // The option is identified to the manager by its index in the ticket's list; null search
        // fields ask for the initial, unfiltered data.
        ticketingManager.loadDataForTicketOption(mainActivity.getApplicationContext(),
                ticketAboutToPurchased.getTicketOptions().indexOf(activeTicketOption), loader, null);

        // The title joins the ticket name with the option's title resource.
        String title = ticketAboutToPurchased.getName() + " - " + mainActivity.getString(activeTicketOption.titleResId);
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText(title);
    }

    /**
     * Loader for the separated-fields list; results from a loader that is no longer the current
     * one are dropped.
     */
    class ComplexSearchLoaderListener extends GenericCollectionLoaderListener {
        public ComplexSearchLoaderListener() {
            super();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onCollectionLoadingFinished(final Collection<?> items) {
            // A newer search replaces loader, so an older, slower result cannot overwrite the
            // newer list.
            if (!loader.equals(this))
                return;

            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final OdvInputSeparatedFieldsListview listView = (OdvInputSeparatedFieldsListview) findViewById(listViewId);
                    // The raw List cast hands the items over unchanged; the list view decides how
                    // to read them.
                    listView.setData((List) items);

                    // Undoes the showWaitingView from onOdvInputSearchButtonClicked so the results
                    // become visible.
                    hideWaitingView();
                }
            });
        }

        @Override
        public void onCollectionLoadingFailed(final Exception e, final String localizedErrorMessage,
                                              final int localizedErrorTitle) {
            if (!loader.equals(this))
                return;

            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A failure without a message leaves the input page as it is; with one, the
                    // page goes back and the error is shown.
                    if (localizedErrorMessage != null) {
                        switchToPreviousState();
                        TabbedTicketingActivity.this.showErrorDialog(localizedErrorMessage);
                    }
                }
            });
        }
    }

    /**
     * Loader for the plain list, which expects the items to be strings.
     */
    class NoSearchLoaderListener extends GenericCollectionLoaderListener {
        public NoSearchLoaderListener() {
            super();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onCollectionLoadingFinished(final Collection<?> items) {
            // Only the latest loader may fill the list; results of a replaced loader are dropped.
            if (!loader.equals(this))
                return;

            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final SearchableListView listView = (SearchableListView) findViewById(listViewId);
                    listView.setData((List<String>) items);
                }
            });
        }

        @Override
        public void onCollectionLoadingFailed(final Exception e, final String localizedErrorMessage,
                                              final int localizedErrorTitle) {
            // Unlike the success path, failures are not checked against loader, so any failure
            // goes back a page and shows the message.
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switchToPreviousState();
                    TabbedTicketingActivity.this.showErrorDialog(localizedErrorMessage);
                }
            });
        }
    }

    @Override
    public void onOdvInputSearchButtonClicked(View clickedView, Map<String, String> searchFields) {
        // Hides the list behind the waiting view until ComplexSearchLoaderListener hides it again.
        showWaitingView();

        // The new loader replaces the old one, so results still pending from the previous search
        // are ignored.
        loader = new ComplexSearchLoaderListener();
        ticketingManager.loadDataForTicketOption(mainActivity.getApplicationContext(),
                ticketAboutToPurchased.getTicketOptions().indexOf(activeTicketOption), loader, searchFields);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused by showDialog, so the pickers'
        // initial values and titles come from the first call.
        Dialog dialog;
        if (id == DIALOG_ID_DATE) {
            final Calendar cal = Calendar.getInstance();
            dialog = new DatePickerDialog(mainActivity, new OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Starting from the current validFrom keeps its time of day while the date is
                    // replaced; validFrom at 14:30 and a picked day gives that day at 14:30.
                    Date date = ticketAboutToPurchased.getValidFrom();
                    if (date != null)
                        cal.setTimeInMillis(date.getTime());
                    cal.set(Calendar.YEAR, year);
                    // Calendar and DatePicker both count months from 0, so monthOfYear is passed
                    // on unchanged.
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    ticketAboutToPurchased.setValidFrom(cal.getTime());

                    // The option row shows selectedData, so it gets the same instant as validFrom.
                    activeTicketOption.selectedData = cal.getTime();

                    ((BaseAdapter) ((ListView) rootView.findViewById(R.id.container)).getAdapter())
                            .notifyDataSetInvalidated();

                    // A new date can change the fare, so the options are checked again.
                    updateOKButtonStateInAdditionalTicketOptionsState();
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialog.setTitle(ticketAboutToPurchased.getName());

        } else if (id == DIALOG_ID_TIME) {
            final Calendar cal = Calendar.getInstance();

            dialog = new TimePickerDialog(mainActivity, new OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Keeps the date from validFrom and replaces only the hour and minute; seconds
                    // and milliseconds stay at what the calendar held.
                    Date date = ticketAboutToPurchased.getValidFrom();
                    if (date != null)
                        cal.setTimeInMillis(date.getTime());

                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);

                    ticketAboutToPurchased.setValidFrom(cal.getTime());
                    activeTicketOption.selectedData = cal.getTime();

                    ((BaseAdapter) ((ListView) rootView.findViewById(R.id.container)).getAdapter())
                            .notifyDataSetInvalidated();
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

            dialog.setTitle(ticketAboutToPurchased.getName());
        } else if (id == DIALOG_AUTHENTICATION_REQUIRED) {
            dialog = ticketingManager.createAuthenticationView(mainActivity, new AuthenticatorCallback() {
                @Override
                public void onUserLoggedIn() {
                    // Once logged in, the pending ticket goes into the compact cart and the
                    // manager's cart; the field is then cleared so a repeated callback adds
                    // nothing.
                    if (ticketAboutToPurchased != null) {
                        if (shoppingCartView != null) {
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
            }, ticketAboutToPurchased);

        } else
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared manager is torn down together with this tab.
        ticketingManager.teardown();
    }

    @Override
    public Resources getResources() {
        // Resources come from the host, since this activity is only embedded in a tab.
        return mainActivity.getResources();
    }

    @Override
    public Context getApplicationContext() {
        return mainActivity.getApplicationContext();
    }

    @Override
    public View findViewById(int id) {
        // embedded into tab activity: look up the view in the tab's root view
        return rootView.findViewById(id);
    }

    public void showWaitingView() {
        // Works only on the option input page, whose layout has both waitingView and
        // listContainer.
        rootView.findViewById(R.id.waitingView).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.listContainer).setVisibility(View.GONE);
    }

    public void hideWaitingView() {
        rootView.findViewById(R.id.waitingView).setVisibility(View.GONE);
        rootView.findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With history [0, 3, 4], back removes 4, pops 3 into currentState and rebuilds the cart,
        // which pushes 3 again, leaving [0, 3]; [1] becomes the available list as [0]; with [0]
        // the entry is removed and false lets the host handle back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MDVLogger.v("TicketingUI", "HistoryStack#back" + stateKeeper);

            // advanced history stack handling
            if (stateKeeper.size() == 1) {
                int lastState = stateKeeper.remove(stateKeeper.size() - 1);
                if (lastState == STATE_AVAILABLE_TICKETS_LIST) {
                    // The bottom page is the available list, so the press is left to the host.
                    return false; // back button not handled
                } else {
                    // switch back to available ticket list view
                    currentState = STATE_AVAILABLE_TICKETS_LIST;
                    switchToSubpage();
                    return true; // back button handled
                }
            } else {
                stateKeeper.remove(stateKeeper.size() - 1);

                if (stateKeeper.size() == 0) {
                    return false; // back button not handled
                } else {
                    // The earlier state is popped too, because switchToSubpage's page builder
                    // pushes it again through switchState.
                    currentState = stateKeeper.remove(stateKeeper.size() - 1);
                    switchToSubpage();
                    return true; // back button handled
                }
            }
        }
        // Keys other than back are not handled here.
        return false;
    }

    @Override
    public void onStartIntent(Intent intent) {
        // Do nothing
    }

    @Override
    public void onAvailableTicketsLoaded(final List<Ticket> availableTickets) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On the purchased list, a new available list triggers a reload of the purchased
                // tickets instead of a page switch.
                if (currentState == STATE_PURCHASED_TICKETS_LIST && !oneClickPurchaseIsGoingOn) {
                    ticketingManager.loadPurchasedTickets();
                } else // not strictly necessary to handle this, but we could get the intermediate load of available
                    // tickets on one click purchases
                    if (currentState != STATE_AVAILABLE_TICKETS_LIST && !oneClickPurchaseIsGoingOn)
                        switchToAvailableTicketsListViews(false);

                MDVLogger.d("TicketingUI", "handleAvailableTicketsLoadedEvent #tickets " + availableTickets.size());
                // The manager builds a header for this ticket list, passed to the list view along
                // with the tickets.
                View headerView = ticketingManager.createHeaderViewForTickets(getApplicationContext(), availableTickets);

                if (availableTicketsListView != null)
                    availableTicketsListView.setTickets(availableTickets, headerView);

                if (oneClickPurchaseIsGoingOn) {
                    // Matching is by uid, and the first match starts the purchase; with no match
                    // nothing starts and oneClickPurchaseIsGoingOn stays set.
                    for (Ticket t : availableTickets)
                        if (t.getUid().equals(ticketAboutToPurchased.getUid())) {
                            // use a copy here (otherwise this ticket is selected on the AvailableTicketsListView)
                            initiatePurchaseProcess(t.copy());
                            return;
                        }
                    // Both one-click outcomes return before the compact cart is shown or hidden.
                    return;
                } else if (shoppingCartView == null) {
                    return; // early exit
                }

                // The compact cart is shown only when there are tickets to buy.
                if (availableTickets.size() > 0) {
                    shoppingCartView.show();
                } else {
                    shoppingCartView.hide();
                }
            }
        });
    }

    @Override
    public void onPurchasedTicketsLoaded(final List<Ticket> tickets) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A null list or a page never built leaves the view untouched.
                if (purchasedTicketsView != null && tickets != null) {
                    MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + tickets.size());
                    purchasedTicketsView.setTickets(tickets);
                }
            }
        });
    }

    @Override
    public void onTicketPurchaseProgressUpdate(final TicketPurchaseProgressUpdateArgs eventArgs) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only states 0, 1 and 2 are acted on: 0 adds the progress indicator to the action
                // bar, 1 removes it and 2 shows the purchased tickets; other values change
                // nothing.
                if (eventArgs.getState() == 0) {

                    // to get visibility refreshed
                    mainActivity.getActionBarController().removeAction(progressBarAction);
                    mainActivity.getActionBarController().addAction(progressBarAction, true);

                } else if (eventArgs.getState() == 1) {
                    mainActivity.getActionBarController().removeAction(progressBarAction);
                } else if (eventArgs.getState() == 2) {
                    if (purchasedTicketsView != null) {
                        purchasedTicketsView.setTickets(eventArgs.getPurchasedTickets());
                    }
                }
            }
        });
    }

    /*
     * Helpers
     */
    private void initiatePurchaseProcess(Ticket ticket) {
        // Backends with purchased-ticket management may need a login and may take options; other
        // backends buy tickets without options straight away and skip tickets with options.
        if (ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend())) {
            if (!ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend())) {
                // The ticket is stored both here and in the manager, so the login callback and the
                // options page can reach it.
                ticketAboutToPurchased = ticket;
                ticketingManager.setTicketAboutToPurchase(ticket);
                // Built and shown directly, with the same callback as the
                // DIALOG_AUTHENTICATION_REQUIRED dialog.
                ticketingManager.createAuthenticationView(mainActivity, new AuthenticatorCallback() {
                    @Override
                    public void onUserLoggedIn() {
                        if (ticketAboutToPurchased != null) {
                            if (shoppingCartView != null) {
                                shoppingCartView.addItem(ticketAboutToPurchased);
                            }
                            ticketingManager.addToCart(ticketAboutToPurchased);
                            // Clearing after adding means a repeated onUserLoggedIn finds null and
                            // adds nothing.
                            ticketAboutToPurchased = null;
                        }
                    }

                    @Override
                    public void onExceptionThrown(MobileTicketingException e) {
                        ticketAboutToPurchased = null;
                    }
                }, ticketAboutToPurchased).show();
            } else {
                // A null or empty option list both count as no options.
                if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0) {
                    ticketAboutToPurchased = ticket;
                    ticketingManager.setTicketAboutToPurchase(ticket);
                    // One-click purchases skip the options page and go straight to the cart page
                    // with the ticket added.
                    if (oneClickPurchaseIsGoingOn) {
                        ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
                        switchToShoppingCart();
                    } else {
                        switchToAdditionalTicketOptions();
                    }
                } else {
                    // Verification runs with a listener that ignores every event; the ticket goes
                    // into the carts without waiting for the result.
                    ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {

                        @Override
                        public void onProgress(long maxNumberOfSteps, long currentStep) {
                        }

                        @Override
                        public void onFinished(boolean succeeded, String userInfo) {
                        }

                        @Override
                        public void onStarted() {
                        }
                    });
                    // The compact cart exists only after the available page has been built.
                    if (shoppingCartView != null)
                        shoppingCartView.addItem(ticket);

                    ticketingManager.addToCart(ticket);
                }
            }
        } else {
            if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0) {
                // ignore
            } else {
                // The cart is filled and the purchase started at once, with no cart page in
                // between.
                ticketingManager.addToCart(ticket);
                ticketingManager.purchaseTickets();
            }
        }
    }

    @Override
    public void onTicketPlacedInShoppingCart() {

    }

    @Override
    public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception) {

    }

    /**
     * Shows dialog with an error message to the user.
     *
     * @param errorMessage Error message to show.
     */
    protected void showErrorDialog(String errorMessage) {
        // Linkify marks email addresses in the message as clickable spans.
        SpannableString s = new SpannableString(errorMessage);
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
        AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.error)
                .setIcon(R.drawable.error_notify).setMessage(s).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void switchToSubpage() {
        // Leaving the purchased list unregisters its tick receiver before the next page is built.
        exitSubpage();
        MDVLogger.v("TicketingUI", "switchToSubpage: " + currentState);
        // -1 means no page yet and is rebuilt as the available list; a state not listed here
        // builds nothing.
        if (currentState == -1) {
            switchToAvailableTicketsListViews(true);
        } else if (currentState == STATE_AVAILABLE_TICKETS_LIST) {
            switchToAvailableTicketsListViews(true);
        } else if (currentState == STATE_PURCHASED_TICKETS_LIST) {
            switchToPurchasedTicketsListView();
        } else if (currentState == STATE_SHOPPING_CART) {
            switchToShoppingCart();
        } else if (currentState == STATE_TICKET_DETAILS) {
            switchToTicketDetails();
        } else if (currentState == STATE_ADDITIONAL_TICKET_OPTIONS) {
            switchToAdditionalTicketOptions();
        } else if (currentState == STATE_ADDITIONAL_TICKET_OPTIONS_INPUT) {
            switchToAdditionalTicketOptionsInput();
        }
    }

    protected void updateActionBarActions() {
        // Removes this tab's actions; refresh then hides the actions that are invisible.
        mainActivity.getActionBarController().clear();

        // simply call refresh, it will trigger the hiding of invisible actions
        mainActivity.getActionBarController().refresh();
    }

    /*
     * Callbacks
     */
    @Override
    public void onAuthenticationStatusChange(final boolean userLoggedIn) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A login rebuilds the available list, which reloads the tickets; a logout changes
                // nothing here.
                if (userLoggedIn)
                    switchToAvailableTicketsListViews(true);
            }
        });
    }

    /**
     * Created when the object is constructed but only used after the available page has set it on
     * its list view.
     */
    AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListViewListener() {
        @Override
        public void onTicketClicked(View view, Ticket ticket) {
            // Every click on an available ticket goes through the purchase decision in
            // initiatePurchaseProcess.
            initiatePurchaseProcess(ticket);
        }

        @Override
        public void onRetryButtonClicked(View view) {
            // Shows the waiting state again before the reload, which ends in
            // onAvailableTicketsLoaded or onTicketingError.
            availableTicketsListView.setStateWaiting();
            Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
            ticketingManager.loadAvailableTickets(t, getApplicationContext());
        }
    };

    /**
     * Callback for the compact cart on the available page; checkout here only opens the maximized
     * cart page, and the purchase starts from that page.
     */
    ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCartViewCallback() {

        @Override
        public void onRemoveShoppingCartItem(ShoppingCartItem item) {
            Ticket ticket = (Ticket) item;
            ticketingManager.removeTicketFromShoppingCart(ticket);
        }

        @Override
        public void onPurchaseMoreTicketsButtonClicked() {
            switchToPreviousState();
        }

        @Override
        public void onClearButtonClicked() {
            // Clears without navigating, since the compact cart is already on the available page.
            ticketingManager.clearShoppingCart();
        }

        @Override
        public void onCheckoutButtonClicked() {
            // Pushes the cart state onto the history, so back returns to the available list.
            switchToShoppingCart();
        }
    };
}
