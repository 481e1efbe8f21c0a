/*
 * Keeps a chosen location both as JSON text, which is the field's value, and as a parsed
 * BaseLocation used for display. A tap opens a picker. The result arrives in onActivityResult, is
 * serialised with the shared Gson instance and set as the value. forceSetValue parses it back so
 * that the headline and the summary show the location's complete name. The request gets the
 * location as a nested JSON object.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItem;

/**
 * A location of the journey (start, via, destination). It is chosen in the app's location picker
 * when the app has set one, else among the locations of recent purchases.
 */
public class ViewTypeLocation extends ViewType {

    /**
     * Offset from REQUEST_FIRST_SUB so this request code differs from the profile image field's,
     * which uses + 2.
     */
    private static final int REQUEST_LOCATION = REQUEST_FIRST_SUB + 1;

    private BaseLocation mLocation;

    public ViewTypeLocation(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        final EosUiListItem item = new EosUiListItem(getContext(), null, R.attr.eosUiListItemIconStyle);
        if (item.getLeftIconView() != null) {
            item.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_location);
        }
        return new EosUiViewHolderListItem(item);
    }

    /**
     * The label stands under the chosen location (ViewType sets the description after onCreateView).
     */
    @Override
    protected String getDescription() {
        return getModel().getLabel();
    }

    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        if (!isChangable()) {
            return;
        }
        final Intent picker = RenteroLibraryInternal.getLocationPickerIntent();
        if (picker != null) {
            // A copy of the library's picker intent is started, not the intent object the library
            // holds.
            startActivityForResult(new Intent(picker), REQUEST_LOCATION);
        } else {
            startFragment(new LocationFragment(), "LocationFragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result without a location extra, leaves the value as it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            final BaseLocation location = data.getParcelableExtra(RenteroLibrary.EXTRA_LOCATION);
            if (location != null) {
                setValue(GsonUtils.getGson().toJson(location));
            }
        }
    }

    /**
     * The value is the location as JSON; the view shows its name.
     */
    @Override
    public void forceSetValue(String value, boolean updateView) {
        // Parsing first keeps mLocation in step with the value; a null or empty value clears it.
        mLocation = value != null && !value.isEmpty() ? GsonUtils.getGson().fromJson(value, BaseLocation.class) : null;
        // The base class is told not to update the view, so the raw JSON never appears as the
        // headline; the location's name is set below instead.
        super.forceSetValue(value, false);
        if (updateView && getViewHolder() != null) {
            getViewHolder().setHeadlineText(mLocation != null ? mLocation.getCompleteName() : null);
        }
    }

    @Override
    protected String getSummaryValue() {
        // Summaries get the readable name instead of the stored JSON text.
        return mLocation != null ? mLocation.getCompleteName() : null;
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        final String value = getValue();
        if (value == null || value.isEmpty()) {
            return;
        }
        // Parsed back into a JSON element so that the request holds the location as an object, not
        // as an escaped string.
        final JsonElement location = JsonParser.parseString(value);
        addJsonElementToRequestBlock(json, location);
    }
}
