/*
 * Shows the user's purchased tickets as swipeable pages, one page per ticket, with a dot indicator
 * that appears while swiping and fades out afterwards. onCreate sets up the action bar and asks
 * the ticketing manager to load purchased tickets; onPurchasedTicketsLoaded copies them into
 * purchasedTickets on the UI thread and only then builds the pager, whose adapter reads that list.
 * An optional index extra picks the page shown first, and onPageSelected keeps shownTicketIndex in
 * step with the visible page. Delete and repurchase actions change the manager's state, report the
 * chosen action to the caller through a result extra and close the screen.
 */
package com.ixvatro.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailsActivity extends TicketingBaseActivity {
    /**
     * Extra read in setupUI: a zero-based int page index of the ticket to show first.
     */
    protected static final String INTENT_EXTRA_TICKET_INDEX = "ticket_index";

    // Used to pass action information about the ticket when closing the activity.
    public static final String INTENT_RESULT_SELECTED_ACTION_KEY = "com.ixvatro.template.TicketDetailsActivity.result";
    /**
     * Value stored under the result key after the shown ticket was deleted; callers compare the
     * returned extra against these constants.
     */
    public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE";
    public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE";

    private ActionBarController actionBar;

    private final ITicketingManager ticketingManager = TicketingManager.getInstance();

    /**
     * Emptied and refilled in place by onPurchasedTicketsLoaded, never reassigned, so the adapter
     * always reads the same list object.
     */
    List<Ticket> purchasedTickets = new ArrayList<>(); // contains all tickets, the slider displays a single page for each ticket
    /**
     * -1 means no page has been reported as selected yet.
     */
    protected int shownTicketIndex = -1;
    /**
     * Each action first changes the manager's state, then stores the action under the result key
     * with RESULT_OK and closes, so the caller can react on return.
     */
    MobileTicketingUI.TicketDetailsViewCallback ticketDetailsViewCallback = new MobileTicketingUI.TicketDetailsViewCallback() {
        @Override
        public void onTicketDetailsActionDeleteTicket(View view, Ticket ticketSelected) {
            ticketingManager.deletePurchasedTicket(ticketSelected);

            // Report the chosen action to the calling activity
            Intent data = new Intent();
            data.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE );
            setResult(RESULT_OK, data);

            finish();
        }

        @Override
        public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticketSelected) {
            Ticket ticket = ticketingManager.purchaseTicketAgain(ticketSelected);
            // The copy returned by purchaseTicketAgain, not the old ticket, is handed back to the
            // manager as the ticket about to be purchased.
            ticketingManager.setTicketAboutToPurchase(ticket);

            // Report the chosen action to the calling activity
            Intent data = new Intent();
            data.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE);
            setResult(RESULT_OK, data);

            finish();
        }
    };

    @Override
    public void onPurchasedTicketsLoaded(final List<Ticket> tickets) {
        // Loading may report on another thread; the list change and view setup run on the UI
        // thread because the adapter reads this list while drawing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Clearing then adding replaces the contents entirely, so a second load never
                // leaves stale or duplicate tickets.
                purchasedTickets.clear();
                purchasedTickets.addAll(tickets);
                setupUI();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Activity is being recreated, close it
            setResult(shownTicketIndex);
            finish();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_details);
        View activityRoot = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(activityRoot, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));
        actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));

        // Results arrive later through onPurchasedTicketsLoaded, which builds the pager; until
        // then the pager has no adapter.
        ticketingManager.loadPurchasedTickets();
    }

    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    private void setupUI() {
        // A new adapter per load, so each load rebuilds all pages from the current list.
        TicketDetailsAdapter adapter = new TicketDetailsAdapter();
        ViewPager viewPager = findViewById(R.id.ticket_view_pager);
        viewPager.setAdapter(adapter);

        // Set indicator
        final PageIndicator titlePageIndicator = findViewById(R.id.titles);
        titlePageIndicator.setViewPager(viewPager);
        ((CirclePageIndicator)titlePageIndicator).setVisibility(View.INVISIBLE);

        // Fades the indicator from opaque to transparent over 300 ms, then marks it INVISIBLE so
        // it stays hidden once the animation ends.
        class invisibleAnim implements Runnable {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((CirclePageIndicator)titlePageIndicator).setVisibility(View.INVISIBLE);
                    }
                });
                ((CirclePageIndicator)titlePageIndicator).startAnimation(animation);
            }
        };
        // One shared instance, because removeCallbacks only cancels a pending post of the very
        // same Runnable object.
        Runnable invisibleRunnable = new invisibleAnim();

        titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging shows the indicator and cancels any pending fade; settling schedules
                // the fade 400 ms later, so a new drag within that time keeps it visible.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    ((CirclePageIndicator)titlePageIndicator).setVisibility(View.VISIBLE);
                    ((CirclePageIndicator)titlePageIndicator).removeCallbacks(invisibleRunnable);
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    ((CirclePageIndicator)titlePageIndicator).postDelayed(invisibleRunnable, 400);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Zero-based index into purchasedTickets of the page now showing.
                shownTicketIndex = position;
            }
        });

        // Carry the intent data (may be information about the opening ticket)
        Bundle extras = getIntent().getExtras();
        // Without extras or without the key, the pager stays on its first page.
        if (extras != null) {
            if (extras.containsKey(INTENT_EXTRA_TICKET_INDEX)) {
                // Activity was opened with instructions to open a specific ticket
                int shownTicketIdx = extras.getInt(INTENT_EXTRA_TICKET_INDEX);
                // ViewPager clamps an out-of-range index, e.g. 7 with three tickets shows the last
                // page, and a negative one shows the first.
                viewPager.setCurrentItem(shownTicketIdx);
            }
        }
    }

    /**
     * Builds one page per purchased ticket, reading purchasedTickets at the time each page is
     * needed.
     */
    private class TicketDetailsAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            // An empty list gives a pager with no pages.
            return purchasedTickets.size();
        }

        @Override
        public Object instantiateItem(final View view, final int position) {
            Ticket ticket = purchasedTickets.get(position);

            // Each page is a fresh ticket view from the manager, created without an action
            // callback.
            LinearLayout ticketContent = ticketingManager.createTicketView(TicketDetailsActivity.this,
                    ticket, null);
            ticketContent.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);

            ((ViewPager) view).addView(ticketContent, 0);
            // The page view itself serves as the key object, which isViewFromObject matches by
            // identity and destroyItem removes.
            return ticketContent;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout) object);
        }
    }
}
