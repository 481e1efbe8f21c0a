/*
 * Offers a set of sub products and shows the fields of the chosen one beneath a choice row. The
 * constructor loads every listed product asynchronously and chooses the first to arrive if nothing
 * is chosen yet. The row's click opens a radio list dialog whose answer goes through choose, which
 * throws away the old sub field handler and builds a new one for the chosen product's fields.
 * Values from applyProduct and activity results that arrive before their product or handler exists
 * are queued and handed on in choose. The request gets the chosen identifier together with the sub
 * fields' values, and resume and pause are passed to the sub handler.
 */
package de.rendavia.mticket.view.viewtypes.choice;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.utils.CoDispatchers;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem;
import de.rendavia.mticket.view.viewtypes.IViewTypeSubProduct;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.choice.dialog.DialogResult;
import de.rendavia.mticket.view.viewtypes.choice.dialog.ViewTypeChoiceRadioListDialog;
import de.rendavia.mticket.view.viewtypes.content.Choice;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItem;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A sub product chosen among several (e.g. a zone ticket or a network ticket as part of a
 * combination): the choice is made in a dialog, and the chosen product's fields are shown below.
 */
public class ViewTypeChoiceSubProduct extends ViewType implements IViewTypeSubProduct {

    /**
     * A result for a field of the chosen sub product, kept until its fields exist.
     */
    public static final class ActivityResult {
        /**
         * Kept as received and replayed to the sub field handler in the same order.
         */
        final int requestCode;
        final int resultCode;
        final Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Set by the inject call in the constructor.
     */
    @Inject
    public ProductRepository productRepository;

    @Inject
    public CoDispatchers coDispatchers;

    /**
     * Products in the order their loads finished; this order gives the dialog's options and the
     * preselected index.
     */
    private final List<BaseProduct> mProducts = new ArrayList<>();
    /**
     * Results received while no sub field handler exists; choose replays and clears them.
     */
    private final List<ActivityResult> mPendingResults = new ArrayList<>();
    private LinearLayout mContainer;
    private LinearLayout mSubFields;
    /**
     * choose writes the chosen name here and rebuilds mSubFields, so both must be set by
     * onCreateView before a product is chosen.
     */
    private EosUiViewHolderListItem mChoiceHolder;
    /**
     * Null until the first choice; replaced on every choose.
     */
    private ProductFieldHandler mSubFieldHandler;
    private BaseProduct mChosenProduct;
    /**
     * Values from applyProduct waiting for a handler, or for the product named in
     * mPendingIdentifier.
     */
    private JsonObject mPendingValues;
    /**
     * A product applyProduct asked for before it was loaded; the load callback chooses it on
     * arrival.
     */
    private ProductIdentifier mPendingIdentifier;

    public ViewTypeChoiceSubProduct(LayoutFieldManager layoutFieldManager) {
        super(layoutFieldManager);
        MainComponentLocator.getMainComponent(getContext()).inject(this);
        // The products are loaded through this wrapper with one request per identifier; a null
        // product is skipped.
        final ProductRepositoryWrapperImpl repository = new ProductRepositoryWrapperImpl(getContext());
        for (ProductIdentifier identifier : getModel().getSubProductIdentifiers()) {
            repository.getProductByIdentifier(identifier, product -> {
                if (product != null) {
                    mProducts.add(product);
                    // A pending identifier wins over the default choice. Example: identifiers A
                    // and B, and applyProduct asked for B first. A arrives with nothing chosen, so
                    // A is shown without the pending values. Then B matches, the pending
                    // identifier is cleared, and choose(B) fills B's fields with them.
                    if (mPendingIdentifier != null && product.getProductIdentifier().equals(mPendingIdentifier)) {
                        mPendingIdentifier = null;
                        choose(product);
                    } else if (mChosenProduct == null && mProducts.size() == 1) {
                        choose(product);
                    }
                }
            });
        }
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField layoutField) {
        // Inflated against the parent for its layout params but not attached; the returned holder
        // carries it.
        mContainer = (LinearLayout) layoutInflater.inflate(R.layout.eos_ms_rentero_layoutfield_subproduct_multiple,
                getLayoutFieldManager().getParentView(), false);
        // The choice row: the label as subtitle, and the chosen product's name as headline.
        final EosUiListItem item = new EosUiListItem(getContext(), null, R.attr.eosUiListItemIconStyle);
        item.setSubtitleText(layoutField.getLabel());
        mContainer.addView(item);
        mSubFields = new LinearLayout(getContext());
        mSubFields.setOrientation(LinearLayout.VERTICAL);
        mContainer.addView(mSubFields);
        mChoiceHolder = new EosUiViewHolderListItem(item);
        // The row's clicks go to onViewClick with the row's holder.
        item.setOnClickListener(v -> onViewClick(mChoiceHolder));
        // The holder spans the row and the sub fields. Headline writes are dropped since choose
        // sets the name, and description and error texts go to the row.
        return new EosUiViewHolder(mContainer) {
            @Override
            public void setHeadlineText(CharSequence text) {
                // the chosen product's name is shown by the choice row
            }

            @Override
            public CharSequence getValue() {
                return mChosenProduct != null ? mChosenProduct.getTicketName() : null;
            }

            @Override
            public void setDescriptionText(CharSequence text) {
                mChoiceHolder.setDescriptionText(text);
            }

            @Override
            public void setErrorText(CharSequence text) {
                mChoiceHolder.setErrorText(text);
            }
        };
    }

    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        // No dialog while the field cannot be changed or before any product has loaded.
        if (!isChangable() || mProducts.isEmpty()) {
            return;
        }
        final List<Choice> choices = new ArrayList<>();
        for (BaseProduct product : mProducts) {
            // The serialized identifier is the key, so the answer can be matched back to a
            // product.
            choices.add(new Choice(product.getProductIdentifier().getSerializedJsonString(), product.getTicketName()));
        }
        // indexOf gives -1 while nothing is chosen, so the first option is preselected.
        new ViewTypeChoiceRadioListDialog(getContext(), getModel().getLabel(), choices, Math.max(0, mProducts.indexOf(mChosenProduct)),
                result -> {
                    if (result instanceof DialogResult.Positive) {
                        final Choice choice = ((DialogResult.Positive<Choice>) result).getValue();
                        for (BaseProduct product : mProducts) {
                            // Every product whose key matches is chosen and reported; choosing the
                            // shown product again still rebuilds its fields.
                            if (product.getProductIdentifier().getSerializedJsonString().equals(choice.getKey())) {
                                choose(product);
                                getLayoutFieldManager().onValueChanged();
                            }
                        }
                    }
                }).show();
    }

    /**
     * Shows the fields of the given product below the choice.
     */
    private void choose(BaseProduct product) {
        // The old handler is paused and destroyed before its views are removed.
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onPause();
            mSubFieldHandler.onDestroy();
        }
        mChosenProduct = product;
        mChoiceHolder.setHeadlineText(product.getTicketName());
        mSubFields.removeAllViews();
        final ArrayList<LayoutFieldManager> fields = new ArrayList<>();
        for (BaseLayoutBlock block : product.getLayoutBlocks()) {
            for (BaseLayoutField field : block.getFields()) {
                // Each sub field gets the outer field's block and mSubFields as parent view.
                final LayoutFieldManager fieldManager = new LayoutFieldManager(getContext(), getFragment(), field,
                        getLayoutFieldManager().getBlock(), mSubFields);
                // Fields without a view are left out of the handler too; those with a view join it
                // even when they are not added to the layout.
                if (fieldManager.hasView()) {
                    fields.add(fieldManager);
                    if (fieldManager.getViewType().shouldBeAddedToLayoutBlockView()) {
                        mSubFields.addView(fieldManager.getViewType().getViewHolder().getView());
                    }
                }
            }
        }
        // The sub handler reports changes to the same listener as the outer fields.
        mSubFieldHandler = new ProductFieldHandler(getContext(), fields, product, getLayoutFieldManager().getOnFieldValueChangedListener());
        mSubFieldHandler.setIsSubFieldHandler(true);
        // Pending values are filled only when no other product is still awaited, so values meant
        // for that product are not written into this one.
        if (mPendingValues != null && mPendingIdentifier == null) {
            mSubFieldHandler.fillFields(mPendingValues);
            mPendingValues = null;
        }
        // Queued results are replayed in order, then dropped.
        for (ActivityResult result : mPendingResults) {
            mSubFieldHandler.onActivityResult(result.requestCode, result.resultCode, result.data);
        }
        mPendingResults.clear();
    }

    /**
     * Chooses the product the given values name ("identifier") and fills its fields with them.
     */
    public void applyProduct(JsonObject values) {
        // A missing or JSON null identifier keeps the current product and only fills its fields.
        final JsonElement identifier = values.get("identifier");
        if (identifier != null && !identifier.isJsonNull()) {
            // A new identifier replaces any awaited one.
            mPendingIdentifier = null;
            final ProductIdentifier productIdentifier = GsonUtils.getGson().fromJson(identifier, ProductIdentifier.class);
            boolean found = false;
            for (BaseProduct product : mProducts) {
                if (product.getProductIdentifier().equals(productIdentifier)) {
                    choose(product);
                    found = true;
                }
            }
            // Not loaded yet: the identifier and values wait, and the load callback chooses and
            // fills the product on arrival.
            if (!found) {
                mPendingIdentifier = productIdentifier;
                mPendingValues = values;
                return;
            }
        }
        // The whole object, identifier included, goes to fillFields; without a handler it waits
        // for the next choose.
        if (mSubFieldHandler != null) {
            mSubFieldHandler.fillFields(values);
        } else {
            mPendingValues = values;
        }
    }

    public void addActivityResult(ActivityResult result) {
        // Results go straight to the handler when one exists, and otherwise wait for choose.
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onActivityResult(result.requestCode, result.resultCode, result.data);
        } else {
            mPendingResults.add(result);
        }
    }

    @Override
    public FieldHandler getSubFieldHandler() {
        // Null until a product has been chosen.
        return mSubFieldHandler;
    }

    @Override
    public ProductIdentifier getChosenProductIdentifier() {
        return mChosenProduct != null ? mChosenProduct.getProductIdentifier() : null;
    }

    /**
     * The chosen product's identifier with the values of its fields.
     */
    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        // Writes nothing until a product is chosen.
        if (mSubFieldHandler == null || mChosenProduct == null) {
            return;
        }
        final JsonObject values = new JsonObject();
        // Stored under "identifier", the key applyProduct reads, so the written object can be
        // applied again to choose the same product.
        values.add("identifier", GsonUtils.getGson().toJsonTree(mChosenProduct.getProductIdentifier()));
        mSubFieldHandler.putFieldValues(values, ignoreLocalErrors, onlyFavouriteEntries);
        // The sub values go in as one nested object, not as separate properties of the outer
        // request.
        addJsonElementToRequestBlock(json, values);
    }

    @Override
    public void onResume() {
        // The parent resumes first; on pause the sub handler pauses first.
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
}
