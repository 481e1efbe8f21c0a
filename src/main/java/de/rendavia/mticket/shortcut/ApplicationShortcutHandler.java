package de.rendavia.mticket.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryWrapperImpl;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rentero.mobile.android.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Class to easily add shortcuts to the ShortcutManager.
 */
public class ApplicationShortcutHandler {
    public static final String MY_TICKET = "MYTICKET";
    public static final String PRODUCT_LIST = "PRODUCT_LIST";
    public static final String TICKET_LIST = "TICKETLIST";
    private static final String ID_TICKET_SHORTCUT = "ticketShortcut";
    private static final String ID_PRODUCT_LIST_SHORTCUT = "productShortcut";

    // to keep track of active shortcuts
    private static boolean mMyTicketShortcutActive = true;
    /**
     * Both flags start as true, so shortcuts are published until a caller turns them off. They are
     * plain static fields with no synchronization.
     */
    private static boolean mProductListShortcutActive = true;
    /**
     * Held weakly so this static field does not keep a Context alive. It is set by
     * updateTicketShortcuts and cleared at the end of createTicketShortcuts. If
     * updateTicketShortcuts is called twice before its result arrives, the second context replaces
     * the first.
     */
    private static WeakReference<Context> weakContext;

    public static void setMyTicketShortcutActive(boolean isActive) {
        ApplicationShortcutHandler.mMyTicketShortcutActive = isActive;
    }

    public static void setProductListShortcutActive(boolean isActive) {
        ApplicationShortcutHandler.mProductListShortcutActive = isActive;
    }

    private ApplicationShortcutHandler() {
        // Util-class with no instance allowed
    }

    /**
     * Updates the ticket shortcuts; shortcuts will show only unexpired tickets.
     */
    public static void updateTicketShortcuts(Context context) {
        // The context is stored because the ticket result comes back through
        // createTicketShortcuts, which receives only the list.
        weakContext = new WeakReference<>(context);
        if (mMyTicketShortcutActive) {
            loadValidTickets();
        }
    }

    private static void loadValidTickets() {
        // If the context has already been collected, nothing is loaded and the current ticket
        // shortcut stays as it is.
        if (weakContext.get() != null) {
            TicketMetaRepositoryWrapperImpl repository = new TicketMetaRepositoryWrapperImpl(weakContext.get());
            final WeakReference<Context> requestContext = weakContext;
            repository.getUnexpiredTickets(tickets -> {
                weakContext = requestContext;
                createTicketShortcuts(tickets);
            });
        }
    }

    /**
     * Shortcut starts main rentero activity with the {@link #PRODUCT_LIST} action set.
     */
    public static void updateProductListShortcut(Context context) {
        if (isMethodCallValid() && mProductListShortcutActive) {
            final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            // Removing before adding replaces the product shortcut instead of duplicating it, and
            // picks up the current label and icon.
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(ID_PRODUCT_LIST_SHORTCUT));

            // The PRODUCT_LIST action is what tells this intent apart from a plain launch of
            // RenteroActivity. ShortcutManager also rejects shortcut intents that have no action.
            Intent productList = new Intent(PRODUCT_LIST, null, context, RenteroActivity.class);

            shortcutManager.addDynamicShortcuts(Collections.singletonList(
                    new ShortcutInfo.Builder(context, ID_PRODUCT_LIST_SHORTCUT)
                            .setShortLabel(context.getResources().getString(R.string.eos_ms_button_buy_start))
                            .setIntent(productList)
                            .setIcon(Icon.createWithResource(context, R.drawable.eos_ms_rentero_icon_buy))
                            .build()));
        }
    }

    /**
     * Removes the shortcut for showing a ticket from {@link ShortcutManager}.
     */
    public static void removeTicketShortcut(Context context) {
        if (isMethodCallValid()) {
            context.getSystemService(ShortcutManager.class).removeDynamicShortcuts(Collections.singletonList(ID_TICKET_SHORTCUT));
        }
    }

    /**
     * Every shortcut change depends on the active backend's app-shortcut feature. When the feature
     * is off, shortcuts are neither added nor removed.
     */
    private static boolean isMethodCallValid() {
        return BackendManager.getActiveBackend().hasFeatureAppShortcuts();
    }

    /**
     * Creates a shortcut to the ticket view of a purchase that is still valid. If there are multiple
     * valid tickets, a shortcut to the ticket list will be created.
     * If no valid tickets are found, an old shortcut will be removed, if there was any.
     *
     */
    public static void createTicketShortcuts(List<? extends BaseTicketMeta> baseTicketMetas) {
        // When the feature is off or the context is gone, nothing changes. weakContext is still
        // cleared below.
        if (isMethodCallValid() && weakContext.get() != null) {

            final ShortcutManager shortcutManager = weakContext.get().getSystemService(ShortcutManager.class);

            // The old ticket shortcut is dropped first, so the result reflects only the current
            // list.
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(ID_TICKET_SHORTCUT));
            Intent validTicketIntent = null;

            // just one ticket; open its details
            if (baseTicketMetas.size() == 1) {

                validTicketIntent = new Intent(weakContext.get(), RenteroTicketActivity.class);
                validTicketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                validTicketIntent.putExtra("ticket", baseTicketMetas.get(0).getPurchaseId());
                // The purchase id is appended to the action so each ticket gets its own intent.
                // For example, purchase 42 gives "MYTICKET:42".
                validTicketIntent.setAction(MY_TICKET + ":" + baseTicketMetas.get(0).getPurchaseId());

                // more than one ticket; open ticket list
            } else if (baseTicketMetas.size() > 1) {
                validTicketIntent = new Intent(TICKET_LIST, null, weakContext.get(), RenteroActivity.class);

                // no ticket; dont add dynamic shortcut but remove a previous one if it was set
            } else {
                // For an empty list the shortcut was already removed above. This repeats the
                // removal and leaves nothing to add.
                removeTicketShortcut(weakContext.get());
            }

            if (validTicketIntent != null) {
                shortcutManager.addDynamicShortcuts(Collections.singletonList(
                        new ShortcutInfo.Builder(weakContext.get(), ID_TICKET_SHORTCUT)
                                .setShortLabel(weakContext.get().getResources().getString(R.string.eos_ms_rentero_btn_show_ticket))
                                .setIntent(validTicketIntent)
                                .setIcon(Icon.createWithResource(weakContext.get(), R.drawable.eos_ms_rentero_icon_purchases))
                                .build()));
            }
        }
        // Cleared on every path, so each new result needs a fresh updateTicketShortcuts call
        // first.
        weakContext.clear();
    }
}
