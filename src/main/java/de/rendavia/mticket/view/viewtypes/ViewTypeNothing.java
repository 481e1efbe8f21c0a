package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;

/**
 * This ViewType is used for fields which have no view at all.
 */
public class ViewTypeNothing extends ViewType {
    public ViewTypeNothing(LayoutFieldManager layoutFieldManager) {
        super(layoutFieldManager);
    }

    @Override
    protected void onViewClick(EosUiViewHolder eosUiViewHolder) {
        // no view, so also no onClick
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField layoutField) {
        // no view, so also no view holder
        return null;
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean isFavoritesSave) {
        // no json value for this field
    }

    @Override
    public boolean shouldBeAddedToLayoutBlockView() {
        // No view exists, so nothing is added to the block's view.
        return false;
    }

    @Override
    protected void updateView(EosUiViewHolder eosUiViewHolder, String rawValue, int updateType) {
        // no view, so also no view to update
    }

    @Override
    public String getValue() {
        // Always empty, since this field holds no value.
        return "";
    }

    @Override
    public void setValue(String rawValue) {
        // no update, because this field has no value at all
    }

    @Override
    public void forceSetValue(String value) {
        // no update, because this field has no value at all
    }

    @Override
    public UnhandledError setError(ValidationError error) {
        // With no view to show it, every error is returned as unhandled for the caller to deal
        // with.
        return new UnhandledError(this, error);
    }
}
