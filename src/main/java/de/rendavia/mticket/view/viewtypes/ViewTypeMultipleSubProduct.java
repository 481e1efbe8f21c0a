/*
 * Renders a field whose content is a whole nested product: it reads the product identifier from
 * the field model, asks the product repository for that product, and builds one child
 * LayoutFieldManager per layout field of the product inside a shared container. Once the product
 * arrives, a ProductFieldHandler over those children becomes the sub handler. Lifecycle calls,
 * values, errors, corrections, summary entries and JSON output are all passed through to that
 * handler. Until the product has been delivered, every such call is skipped or reports the error
 * as unhandled. The sub handler reports its events back here, and scope 0 events are forwarded to
 * the container's handler.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderMultipleSubProduct;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewTypeMultipleSubProduct extends ViewType implements IViewTypeSubProduct, FieldEventListener {
    private static final String KEY_PRODUCT_IDENTIFIER = "identifier";
    private String mRawValue;

    /**
     * Set only inside the product lookup callback, so it stays null until a product has been
     * delivered; the lifecycle methods, putJsonValue, setValue, setError and the correction and
     * listener setters check for that.
     */
    private ProductFieldHandler mSubFieldHandler;
    /**
     * Child managers created from the sub product's fields; fields whose manager has no view are
     * left out, so this list and the sub handler only cover visible fields.
     */
    private ArrayList<LayoutFieldManager> mFieldViews;
    private ProductIdentifier mProductIdentifier;

    @Override
    public FieldHandler getSubFieldHandler() {
        return mSubFieldHandler;
    }

    @Override
    public ProductIdentifier getChosenProductIdentifier() {
        return mProductIdentifier;
    }

    public ViewTypeMultipleSubProduct(final LayoutFieldManager layoutFieldManager) {
        super(layoutFieldManager);
    }

    @Override
    protected void onViewClick(final EosUiViewHolder eosUiViewHolder) {
    }

    @Override
    protected EosUiViewHolder onCreateView(final LayoutInflater layoutInflater, final BaseLayoutField layoutField) {
        // This call also caches mProductIdentifier, which the lookup below passes to the
        // repository.
        final ProductIdentifier identifier = getSubProductIdentifier();

        if (identifier != null) {
            // Inflated without attaching to the parent; each child manager is given this container
            // as its parent view.
            final LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.eos_ms_rentero_layoutfield_subproduct_multiple, getLayoutFieldManager()
                    .getParentView(), false);
            mFieldViews = new ArrayList<>();

            // The view holder is returned right after this call, so the container may still be
            // empty when it is shown; children and the sub handler appear only when the callback
            // receives a product. A null product leaves mSubFieldHandler null for good.
            new ProductRepositoryWrapperImpl(getContext()).getProductByIdentifier(mProductIdentifier, product -> {
                if (product != null) {
                    for (BaseLayoutBlock layoutBlock : product.getLayoutBlocks()) {
                        for (BaseLayoutField field : layoutBlock.getFields()) {
                            final LayoutFieldManager fieldManager = new LayoutFieldManager(getContext(),
                                    getFragment(),
                                    field,
                                    getLayoutFieldManager().getBlock(),
                                    container);
                            if (fieldManager.hasView()) {
                                mFieldViews.add(fieldManager);
                            }
                        }
                    }

                    mSubFieldHandler = new ProductFieldHandler(getContext(),
                            mFieldViews,
                            product,
                            getLayoutFieldManager().getOnFieldValueChangedListener());
                    mSubFieldHandler.setIsSubFieldHandler(true);
                    // The sub handler reports its field events back to this view type through
                    // onFieldEvent.
                    mSubFieldHandler.addEventListener(ViewTypeMultipleSubProduct.this);
                }
            });
            // A null identifier means no view holder is created for the field.
            return new EosUiViewHolderMultipleSubProduct(container);
        }
        return null;
    }

    @Override
    public void onResume() {
        // The sub handler is resumed after the outer view type and paused or destroyed before it,
        // so its lifecycle sits inside the outer one.
        super.onResume();

        if (mSubFieldHandler != null) {
            mSubFieldHandler.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void fillSummary(final Map<String, String> summary, final boolean isFavoriteEdit) {
        if (mSubFieldHandler == null) {
            return;
        }
        // Values from the sub handler's summary result are merged into the caller's map; a result
        // with a null value map adds nothing.
        mSubFieldHandler.buildSummaryResult(isFavoriteEdit, (result) -> {
            if (result.getValues() != null) {
                summary.putAll(result.getValues());
            }
        });
    }

    @Override
    public void putJsonValue(final JsonObject json,
                             final boolean ignoreLocalErrors, final boolean isFavoritesSave) {
        if (mSubFieldHandler != null) {
            // The sub fields are collected in a fresh object and then added to the request block
            // as one nested element.
            final JsonObject jsonObject = new JsonObject();
            mSubFieldHandler.putFieldValues(jsonObject, ignoreLocalErrors, isFavoritesSave);
            addJsonElementToRequestBlock(json, jsonObject);
        }
    }

    @Override
    public String getValue() {
        return mRawValue;
    }

    @Override
    public boolean hasLocalErrors(final boolean humanValidation, final List<UnhandledError> unhandledErrors) {
        // Before the sub product is loaded this reports no errors, so validation passes without
        // the nested fields.
        return mSubFieldHandler != null && mSubFieldHandler.hasLocalErrors(humanValidation);
    }

    @Override
    public UnhandledError setError(final ValidationError error) {
        if (mSubFieldHandler == null) {
            return new UnhandledError(this, error);
        }
        mSubFieldHandler.addError(error);
        // Once a sub product is loaded, the error goes to its sub handler and is not returned as
        // unhandled.
        return null;
    }

    @Override
    public void resetError() {

    }

    @Override
    public void setValue(final String rawValue) {
        // The raw string is stored even when the sub handler does not exist yet, so getValue
        // returns it either way.
        mRawValue = rawValue;

        // An empty JSON object is neither parsed nor passed to the sub fields.
        if (!rawValue.equals("{}")) {
            final JsonObject jsonValue = new JsonParser().parse(rawValue).getAsJsonObject();
            if (mSubFieldHandler != null) {
                mSubFieldHandler.fillFields(jsonValue);
            }
        }
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        if (mFieldViews != null) {
            // Children are enabled or disabled before the outer view type.
            for (LayoutFieldManager fieldManager : mFieldViews) {
                fieldManager.getViewType().setViewEnabled(enabled);
            }
        }
        super.setViewEnabled(enabled);
    }

    @Override
    protected void updateView(final EosUiViewHolder eosUiViewHolder, final String rawValue, final int type) {
        if (mFieldViews != null) {
            for (LayoutFieldManager fieldManager : mFieldViews) {
                // Every child view type receives the same holder, value and update type as this
                // one.
                fieldManager.getViewType().updateView(eosUiViewHolder, rawValue, type);
            }
        }
    }

    @Override
    public void handleCorrection(final Correction correction) {
        final List<Correction> correctionList = new ArrayList<>();
        // The sub handler only accepts a list, so the single correction is wrapped in one.
        correctionList.add(correction);
        if (mSubFieldHandler != null) {
            mSubFieldHandler.handleCorrections(correctionList);
        }
    }

    @Override
    public void onFieldEvent(FieldEvent event) {
        // Only scope 0 events are passed up to the container's handler; events with other scopes
        // stop here.
        if (event.getScope() == 0) {
            if (getContainerFieldHandler() != null) {
                getContainerFieldHandler().notifyEvent(event);
            }
        }
    }

    public void setOnFieldValueChangedListener(LayoutFieldManager.OnFieldValueChangedListener onFieldValueChangedListener) {
        if (mSubFieldHandler != null) {
            mSubFieldHandler.setOnFieldValueChangedListener(onFieldValueChangedListener);
        }
    }


    public ProductIdentifier getSubProductIdentifier() {
        // Computed from the model's content identifier only once and then cached, so later changes
        // to the model do not change it.
        if (mProductIdentifier == null) {
            mProductIdentifier = ProductIdentifier.fromDto(getModel().getContent().getIdentifier());
        }
        return mProductIdentifier;
    }
}
