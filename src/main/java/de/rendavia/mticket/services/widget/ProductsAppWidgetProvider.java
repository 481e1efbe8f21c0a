/*
 * Renders the products widget from item rows held in a local table. onUpdate and
 * refreshProductsList both end in showItems, which reads the stored items, builds one row view per
 * item up to a limit and pushes the result to every given widget id. Each row gets a launch intent
 * chosen by the item's type. onUpdate also schedules the update worker after drawing what is
 * already stored.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rentero.mobile.android.R;

import java.util.List;

/**
 * Home-screen widget listing the favourites and top sellers that {@link ProductsWidgetUpdateWorker}
 * stored; tapping a row opens the product screen of the shop with it.
 */
public class ProductsAppWidgetProvider extends AppWidgetProvider {

    /** The origin the product screen records for purchases started from the widget. */
    static final String ORIGIN = "widget";

    /**
     * This is the upper bound on rows per widget. With 14 stored items, showItems adds rows 0 to 9
     * and drops the remaining four.
     */
    private static final int MAX_ROWS = 10;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Shows what is stored right away; the worker refreshes the rows and calls refreshProductsList.
        showItems(context, appWidgetManager, appWidgetIds);
        ProductsWidgetUpdateWorker.Companion.scheduleWork(context);
    }

    /**
     * Shows the rows stored by the update worker on every widget of this provider.
     */
    public static void refreshProductsList(final Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ProductsAppWidgetProvider.class));
        // When no widget of this provider is placed, nothing is drawn. A null array is treated the
        // same as an empty one.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            showItems(context, appWidgetManager, appWidgetIds);
        }
    }

    private static void showItems(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Rows are added in the order this query returns the items.
        final List<AppWidgetItem> items = new AppWidgetItemPeer(context)
                .queryAll(null, true, AppWidgetItemPeer.COLUMN_POSITION);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mticketcore_widget_products);
        // The list container is emptied so that only the rows added in this pass are shown.
        views.removeAllViews(R.id.mticketcore_widget_list);
        int rows = 0;
        for (AppWidgetItem item : items) {
            if (rows >= MAX_ROWS) {
                break;
            }
            views.addView(R.id.mticketcore_widget_list, createRow(context, item, rows++));
        }
        // The empty-state view shows only when no row was added, which means the query returned no
        // item.
        views.setViewVisibility(R.id.mticketcore_widget_empty, rows == 0 ? View.VISIBLE : View.GONE);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    private static RemoteViews createRow(final Context context, final AppWidgetItem item, final int row) {
        final RemoteViews rowViews = new RemoteViews(context.getPackageName(), R.layout.mticketcore_widget_product_item);
        rowViews.setTextViewText(R.id.mticketcore_widget_item_title, item.getTitle());
        rowViews.setTextViewText(R.id.mticketcore_widget_item_subtitle, item.getSubtitle());
        // TextUtils.isEmpty is true for a null or empty subtitle, so a missing subtitle hides its
        // view instead of leaving a blank line.
        rowViews.setViewVisibility(R.id.mticketcore_widget_item_subtitle,
                TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
        rowViews.setTextViewText(R.id.mticketcore_widget_item_price, item.getPrice());
        final Intent intent = createIntentBuilder(item).create(context);
        // Using the row index as the request code keeps the rows' PendingIntents apart. Rows whose
        // intents differed only in extras would otherwise share one PendingIntent, and
        // FLAG_UPDATE_CURRENT would give every row the last row's extras. FLAG_IMMUTABLE keeps the
        // host from altering the intent.
        rowViews.setOnClickPendingIntent(R.id.mticketcore_widget_item,
                PendingIntent.getActivity(context, row, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return rowViews;
    }

    private static RenteroIntentBuilder createIntentBuilder(final AppWidgetItem item) {
        // Favourite and personal top-seller items open by their own ids. Every other type falls
        // back to the product identifier.
        switch (item.getType()) {
            case AppWidgetItem.TYPE_FAVORITE:
                return new RenteroIntentBuilder().privShowWidgetFavorite(item.getFavoriteId(), ORIGIN);
            case AppWidgetItem.TYPE_PERSONAL_TOPSELLER:
                return new RenteroIntentBuilder().privShowWidgetPersonalTopSeller(item.getPersonalTopSellerId(), ORIGIN);
            default:
                return new RenteroIntentBuilder().privShowProduct(item.getProductIdentifier(), null, ORIGIN);
        }
    }
}
