/*
 * Holds the fields of one form or sub-form and routes data between them and the server. The
 * constructor flattens the layout blocks into one field list, indexes fields by request block and
 * field name, and registers itself as the container of each field's ViewType. Corrections,
 * validation errors, JSON values, activity results and lifecycle calls are forwarded to the
 * matching ViewType. A ViewType may carry its own sub FieldHandler, and lookups, filling and
 * searches recurse into those. Validation errors that no field can show are queued and later shown
 * together in one error dialog, which empties the queue.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.manifest.SemesterInferfaces;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.modelutils.FieldRoleMapper;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.choice.ViewTypeChoiceSubProduct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FieldHandler
{
    private final static String TAG = "FieldHandler";

    /** Layout block of fields with key/values for subproduct. */
    public static final String BLOCK_SUBPRODUCTS = "subproducts";

    /** Layout block of fields with key/values for fixed fields. */
    public static final String BLOCK_FIELDS = "fields";

    /** Layout block of fields with key/values for customer. */
    public static final String BLOCK_CUSTOMER = "customer";

    /** Layout block of the customer photo. */
    public static final String BLOCK_CUSTOMER_PHOTO = "customer_photo";

    /** Layout block of fields with key/values for personalization. */
    public static final String BLOCK_PERSONALIZATION = "personalization";

    /** Layout block of fields with key/values for external entitlements. */
    public static final String BLOCK_EXTERNAL_ENTITLEMENT = "external_entitlement";

    /** Field names which are passed on to the subproduct fields if they are not found in this handler. */
    private static final ArrayList<String> FIELDS_TO_SEARCH_IN_SUBPRODUCTS = new ArrayList<>();

    /**
     * Maps request block name to field name to field, in insertion order. Only fields whose model
     * names a request block are entered. For a duplicate name the later field replaces the earlier
     * one.
     */
    private final Map<String, Map<String, LayoutFieldManager>> mFields = new LinkedHashMap<>();
    /**
     * Filled by addError and by the view types during hasLocalErrors. Emptied each time
     * showUnhandledValidationErrors runs.
     */
    private final ArrayList<UnhandledError> mUnhandledValidationErrors = new ArrayList<>();
    private final ArrayList<FieldEventListener> mEventListeners = new ArrayList<>();

    protected final List<LayoutBlockView> mLayoutBlocks;
    /**
     * All fields in block order, including fields left out of mFields. Most loops in this class
     * run over this list.
     */
    protected final List<LayoutFieldManager> mLayoutFields;
    protected final Context mContext;
    private boolean mIsSubFieldHandler;
    /**
     * Guards onResume so the view types are resumed only once until onPause resets it.
     */
    private boolean mIsResumed = false;

    static
    {
        // Values for these names are passed on to subproduct fields by fillFields when this
        // handler has no matching field, or when the value is JSON null.
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("location");
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("via");
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("destination");
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("quantity");
    }

    /**
     * When layoutBlocks is non-null, fields are taken from the blocks and layoutFields is ignored.
     * Otherwise the block list stays empty and layoutFields is used directly, so it must not be
     * null. Either way each field is indexed and linked back to this handler.
     */
    FieldHandler(final Context context, final List<LayoutBlockView> layoutBlocks,
            final List<LayoutFieldManager> layoutFields)
    {
        mContext = context;
        if (layoutBlocks != null)
        {
            mLayoutBlocks = layoutBlocks;
            mLayoutFields = new ArrayList<>();
            for (final LayoutBlockView blockView : layoutBlocks)
            {
                for (final LayoutFieldManager field : blockView.getLayoutFieldManagerList())
                {
                    mLayoutFields.add(field);
                    mapFieldTypes(field);

                    field.getViewType().setContainerFieldHandler(this);
                }
            }
        }
        else
        {
            mLayoutBlocks = new ArrayList<>();
            mLayoutFields = layoutFields;
            for (final LayoutFieldManager fld : layoutFields)
            {
                mapFieldTypes(fld);
                fld.getViewType().setContainerFieldHandler(this);
            }
        }
    }

    public void setIsSubFieldHandler(boolean mIsSubFieldHandler)
    {
        this.mIsSubFieldHandler = mIsSubFieldHandler;
    }

    public boolean isSubFieldHandler()
    {
        return mIsSubFieldHandler;
    }

    /**
     * A null bundle, as on a first start, leaves every field untouched. Otherwise each view type
     * reads its own state from the shared bundle.
     */
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            for (final LayoutFieldManager field : mLayoutFields)
            {
                field.getViewType().restoreInstanceState(savedInstanceState);
            }
        }
    }

    public void saveInstanceState(Bundle outState)
    {
        for (final LayoutFieldManager field : mLayoutFields)
        {
            field.getViewType().saveInstanceState(outState);
        }
    }

    public void setOnFieldValueChangedListener(final LayoutFieldManager.OnFieldValueChangedListener listener)
    {
        for (final LayoutFieldManager field : mLayoutFields)
        {
            field.addOnFieldValueChangedListener(listener);
        }
    }

    /**
     * Each field first sets its initial value, then onResume runs. It has no effect if this
     * handler is already resumed.
     */
    protected void initLayoutFieldViews()
    {
        // collect data or use default
        for (final LayoutFieldManager field : mLayoutFields)
        {
            field.getViewType().initValue();
        }
        onResume();
    }

    protected Map<String, Map<String, LayoutFieldManager>> getFields()
    {
        return mFields;
    }

    protected Map<String, LayoutFieldManager> getSubMap(final String blockName)
    {
        final Map<String, LayoutFieldManager> result = mFields.get(blockName);
        // Never returns null. For an unknown block it returns a fresh empty map that is not
        // stored, so entries put into it are lost.
        return result != null ? result : new LinkedHashMap<>();
    }

    public Map<String, LayoutFieldManager> getFixedFields()
    {
        return getSubMap(BLOCK_FIELDS);
    }

    public Map<String, LayoutFieldManager> getSubproductFields()
    {
        return getSubMap(BLOCK_SUBPRODUCTS);
    }

    /**
     * Returns the first field in block order whose view type reports an error, or null if none
     * does.
     */
    public LayoutFieldManager getFirstErrorField()
    {
        for (final LayoutFieldManager field : mLayoutFields)
        {
            if (field.getViewType().hasError())
            {
                return field;
            }
        }

        return null;
    }

    /**
     * Counts the blocks before the one that equals the field's block. Example: with three blocks
     * and the field in the second, the result is 1. If no block matches, the result is the block
     * count, which getBlockView would reject as out of range.
     */
    public int getLayoutBlockIndexByField(final LayoutFieldManager currentField)
    {
        int index = 0;
        for (final LayoutBlockView blockView : mLayoutBlocks)
        {
            if (currentField.getBlock().equals(blockView))
            {
                break;
            }
            index++;
        }

        return index;
    }

    public LayoutBlockView getBlockView(int index)
    {
        return mLayoutBlocks.get(index);
    }

    /**
     * Fields without a model or request block are not indexed. findField, fillFields and the
     * corrections cannot reach them, but they still take part in the loops over mLayoutFields.
     */
    private void mapFieldTypes(final LayoutFieldManager f)
    {
        if (f.getModel() == null || f.getModel().getRequestBlock() == null)
        {
            return;
        }
        final String block = f.getModel().getRequestBlock();

        final Map<String, LayoutFieldManager> blockMap =
                mFields.computeIfAbsent(block, b -> new LinkedHashMap<>());
        // A duplicate name is only logged; the put below then replaces the earlier field.
        if (blockMap.containsKey(f.getModel().getName()))
        {
            LogCat.e(TAG, "mapFieldTypes() blockMap for block=" + block + " contains already a field with the name=" +
                    f.getModel().getName());
        }
        blockMap.put(f.getModel().getName(), f);
    }

    /**
     * Default for a handler without a product. A subclass returning true from hasProduct must
     * override this, because findField and dumpBlocks call it only after hasProduct says true.
     */
    public ProductIdentifier getProductIdentifier()
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasProduct()
    {
        return false;
    }

    private LayoutFieldManager findMyField(final LayoutFieldIdentification ident)
    {
        // Checking for the key first lets a missing block give null instead of a lookup into a
        // missing map.
        if (getFields().containsKey(ident.getRequestBlock()))
        {
            final Map<String, LayoutFieldManager> blockMap = getFields().get(ident.getRequestBlock());
            return blockMap != null ? blockMap.get(ident.getFieldName()) : null;
        }
        return null;
    }

    /**
     * Subproduct fields are tried in map order and the first match wins. Fields whose view type
     * has no sub handler are skipped. Each sub handler applies its own findField rules, so the
     * search can go several levels deep.
     */
    private LayoutFieldManager findFieldInSubProducts(final LayoutFieldIdentification ident)
    {
        for (final LayoutFieldManager field : getSubproductFields().values())
        {
            FieldHandler subFieldHandler = field.getViewType().getSubFieldHandler();
            if (subFieldHandler == null)
            {
                continue;
            }
            LayoutFieldManager match = subFieldHandler.findField(ident);
            if (match != null)
            {
                return match;
            }
        }

        return null;
    }

    /**
     * A handler with a product searches its own fields only when the identification names that
     * same product; any other product is looked for in the subproduct handlers. A handler without
     * a product ignores the product identifier and searches only its own fields. Example: an error
     * for product B reaching a handler for product A is resolved inside A's subproduct handlers,
     * or not at all.
     */
    public LayoutFieldManager findField(final LayoutFieldIdentification ident)
    {
        final ProductIdentifier id = ident.getProductIdentifier();

        LayoutFieldManager match = null;

        if (hasProduct())
        {
            if (getProductIdentifier().equals(id))
            {
                match = findMyField(ident);
            }
            else
            {
                match = findFieldInSubProducts(ident);
            }
        }
        else
        {
            match = findMyField(ident);
        }

        return match;
    }

    /**
     * Corrections with no matching field are only logged, not queued or shown.
     */
    public void handleCorrections(final List<Correction> corrections)
    {
        for (final Correction correction : corrections)
        {
            final LayoutFieldManager field = findField(correction);
            if (field != null)
            {
                field.getViewType().handleCorrection(correction);
            }
            else
            {
                LogCat.e(TAG, "handleCorrections: unhandled correction: " + correction);
            }
        }
    }

    /**
     * All errors are routed first, so that every unhandled one lands in a single dialog
     * afterwards.
     */
    public void setErrors(final List<ValidationError> errs)
    {
        for (final ValidationError verr : errs)
        {
            addError(verr);
        }

        showUnhandledValidationErrors();
    }

    /**
     * A field may hand back an UnhandledError it cannot show, and an error with no field is
     * wrapped as one; both are queued. This method shows nothing itself: the queue is shown by
     * setErrors or hasLocalErrors.
     */
    public void addError(final ValidationError verr)
    {
        final LayoutFieldManager field = findField(verr);
        if (field != null)
        {
            final UnhandledError unhandledError = field.getViewType().setError(verr);
            if (unhandledError != null)
            {
                addUnhandledValidationError(unhandledError);
            }
        }
        else
        {
            LogCat.w(TAG, "setErrors: unhandeled error: " + verr);
            addUnhandledValidationError(new UnhandledError(verr));
        }
    }

    /**
     * Listeners are called in the order they were added. The list is iterated directly, so a
     * listener must not add or remove listeners from within onFieldEvent, or the ArrayList
     * iterator throws ConcurrentModificationException.
     */
    public void notifyEvent(FieldEvent fieldEvent)
    {
        for (final FieldEventListener listener : mEventListeners)
        {
            listener.onFieldEvent(fieldEvent);
        }
    }

    public void addEventListener(final FieldEventListener listener)
    {
        mEventListeners.add(listener);
    }

    public void removeEventListener(final FieldEventListener listener)
    {
        mEventListeners.remove(listener);
    }

    protected void addUnhandledValidationError(final UnhandledError unhErr)
    {
        mUnhandledValidationErrors.add(unhErr);
    }

    /**
     * Joins all queued messages into one dialog. The queue is cleared whether or not a dialog was
     * shown.
     */
    protected void showUnhandledValidationErrors()
    {
        if (!mUnhandledValidationErrors.isEmpty())
        {
            CustomErrorDialog dialog =
                    CustomErrorDialog.build(mContext, UnhandledError.formatMessages(mUnhandledValidationErrors));
            dialog.show();
        }
        mUnhandledValidationErrors.clear();
    }

    /**
     * Skipped fields are ignored. Because of the short-circuit, hasLocalErrors is asked only of
     * fields that report no error yet, and it may add entries to the unhandled queue. When
     * showLocalErrors is false, the method returns at the first error and neither clears the queue
     * nor shows a dialog. When it is true, all fields are checked so each can show its error, and
     * then the dialog appears.
     */
    public boolean hasLocalErrors(final boolean showLocalErrors)
    {
        boolean hasErrors = false;

        for (final LayoutBlockView blockView : mLayoutBlocks)
        {
            for (final LayoutFieldManager field : blockView.getLayoutFieldManagerList())
            {
                if (!field.isSkipped() && (field.getViewType().hasError() ||
                        field.getViewType().hasLocalErrors(showLocalErrors, mUnhandledValidationErrors)))
                {
                    hasErrors = true;
                    if (!showLocalErrors)
                    {
                        return true;
                    }
                }
            }
        }

        // With no errors found, stale queued entries are dropped so that no dialog appears.
        if (!hasErrors)
        {
            mUnhandledValidationErrors.clear();
        }

        showUnhandledValidationErrors();

        return hasErrors;
    }

    /**
     * Expects an object of block name to object of field name to value. Unknown blocks and
     * non-object block values are logged and skipped, since a correction may cover only some
     * blocks. Primitive values are set as strings. Other values are set as their JSON text, and
     * are first applied as a product when the field is a subproduct choice.
     */
    public void fillFields(final JsonObject blocks)
    {
        for (final var blk : blocks.entrySet())
        {
            final String blockName = blk.getKey();
            final JsonElement blockVal = blk.getValue();

            final Map<String, LayoutFieldManager> fieldMap = getFields().get(blockName);
            if (fieldMap == null)
            {
                // this can be normal since the correction block contains only a subset of the layout.
                LogCat.i(TAG, "fillFields: ignoring missing block: " + blockName);
                continue;
            }
            else
            {
                if (!blockVal.isJsonObject())
                {
                    LogCat.e(TAG, "fillFields: expected object: " + blockVal);
                    continue;
                }
                final JsonObject blockElement = blockVal.getAsJsonObject();

                for (final var fe : blockElement.entrySet())
                {
                    final LayoutFieldManager lfm = fieldMap.get(fe.getKey());
                    if (lfm == null || fe.getValue().isJsonNull())
                    {
                        // skip fields we do not know
                        // or field values with jsonnull
                        if (FIELDS_TO_SEARCH_IN_SUBPRODUCTS.contains(fe.getKey()))
                        {
                            for (final LayoutFieldManager field : getSubproductFields().values())
                            {

                                ViewType viewType = field.getViewType();
                                FieldHandler subFieldHandler = viewType.getSubFieldHandler();

                                // A new wrapper is built for each subproduct field, while the same
                                // value element is added to each of them.
                                JsonObject block = new JsonObject();
                                JsonObject jsonSubFieldElement = new JsonObject();
                                jsonSubFieldElement.add(fe.getKey(), fe.getValue());
                                block.add(blockName, jsonSubFieldElement);

                                if (subFieldHandler != null)
                                {
                                    subFieldHandler.fillFields(block);
                                }
                                else
                                {
                                    if (viewType instanceof ViewTypeChoiceSubProduct)
                                    {
                                        ((ViewTypeChoiceSubProduct) viewType).applyProduct(block);
                                    }
                                }
                            }
                        }
                        else
                        {
                            LogCat.w(TAG, "fillFields: couldn't find \"" + fe.getKey() + "\" in fields");
                        }

                        continue;
                    }

                    if (fe.getValue().isJsonPrimitive())
                    {
                        lfm.getViewType().setValue(fe.getValue().getAsString());
                    }
                    else
                    {
                        // object values are also applied as product to a subproduct choice
                        if (lfm.getViewType() instanceof ViewTypeChoiceSubProduct)
                        {
                            ((ViewTypeChoiceSubProduct) lfm.getViewType()).applyProduct(fe.getValue().getAsJsonObject());
                        }
                        lfm.getViewType().setValue(fe.getValue().toString());
                    }
                }
            }
        }
    }

    /**
     * A field is written only if it is not skipped, has no local error unless ignoreLocalErrors is
     * set, and, when forFavourites is set, agrees to be saved to favourites. Both flags are passed
     * on to the view type.
     */
    public void putFieldValues(final JsonObject jsonObject, boolean ignoreLocalErrors, boolean forFavourites)
    {
        for (final LayoutFieldManager field : mLayoutFields)
        {
            final ViewType viewType = field.getViewType();
            if (!field.isSkipped() && (ignoreLocalErrors || !viewType.hasLocalError()) &&
                    ((!forFavourites) || viewType.saveToFavorites()))
            {
                viewType.putJsonValue(jsonObject, ignoreLocalErrors, forFavourites);
            }
            else
            {
                viewType.hasLocalError();
            }
        }

    }

    /**
     * Fills fields within one block. The onlyChangable flag defines whether only changable values
     * should be considered.
     *
     * @param blk
     * @param blockName
     * @param onlyChangable
     */
    public void fillFieldsInBlock(final JsonObject blk, final String blockName, boolean onlyChangable)
    {
        // Unlike fillFields, values are forced in, nothing is forwarded to subproducts, and an
        // unknown block fills nothing. With onlyChangable set, fields that are not changeable keep
        // their values.
        final Map<String, LayoutFieldManager> fieldMap = getSubMap(blockName);

        for (final var fe : blk.entrySet())
        {
            final var feVal = fe.getValue();
            if (feVal.isJsonNull())
            {
                // skip field values with null-value
                continue;
            }

            final LayoutFieldManager lfm = fieldMap.get(fe.getKey());
            if (lfm == null)
            {
                // skip fields we do not know
                continue;
            }

            ViewType viewType = lfm.getViewType();

            if (onlyChangable && !viewType.isChangable())
            {
                continue;
            }
            lfm.getViewType().forceSetValue(feVal.isJsonPrimitive() ? feVal.getAsString() : feVal.toString());
        }
    }

    /**
     * Each key is turned into a ticket role before matching, and null values are skipped. The
     * result of fillValueByRole is not used, so a role with no field is dropped without notice.
     */
    public void fillByRole(final JsonObject jsonObject)
    {
        for (final var pair : jsonObject.entrySet())
        {
            final var jsonValue = pair.getValue();

            final String keyRole = FieldRoleMapper.nameToRole(pair.getKey());

            if (!jsonValue.isJsonNull())
            {
                fillValueByRole(jsonValue, keyRole);
            }
        }
    }

    /**
     * Every field with the matching ticket role receives the value, not just the first one. The
     * search goes into each field's sub handler whether or not that field matched. The result is
     * true if any field at any depth matched.
     */
    private boolean fillValueByRole(JsonElement jsonValue, final String keyRole)
    {
        boolean success = false;

        for (final LayoutFieldManager field : mLayoutFields)
        {

            if (field.getModel() != null && keyRole.equals(field.getModel().getTicketRole()))
            {
                success = true;
                field.getViewType().setValue(jsonValue.getAsString());
            }

            FieldHandler subFieldHandler = field.getViewType().getSubFieldHandler();
            if (subFieldHandler != null)
            {
                success |= subFieldHandler.fillValueByRole(jsonValue, keyRole);
            }
        }

        return success;
    }

    /**
     * Iterate over all fields and search for a SemesterTypeChangedProvider class.
     * There might be more than one change provider active at the same time.
     *
     * @return a list with zero or more providers
     */
    public List<SemesterInferfaces.SemesterTypeChangedProvider> findLayoutsFieldsWithSemesterTypeChangedProvider()
    {
        // Depth-first: a field's own view type comes before the providers found in its sub
        // handler.
        List<SemesterInferfaces.SemesterTypeChangedProvider> result = new ArrayList<>();
        for (final LayoutFieldManager field : mLayoutFields)
        {
            ViewType viewType = field.getViewType();
            if (viewType instanceof SemesterInferfaces.SemesterTypeChangedProvider)
            {
                result.add((SemesterInferfaces.SemesterTypeChangedProvider) viewType);
            }

            FieldHandler subFieldHandler = viewType.getSubFieldHandler();
            if (subFieldHandler != null)
            {
                result.addAll(subFieldHandler.findLayoutsFieldsWithSemesterTypeChangedProvider());
            }
        }
        return result;
    }

    /**
     * Iterate over all fields and search for a SemesterTypeChangedListener class,
     * including the fields of sub field handlers.
     *
     * @return a list with zero or more listeners
     */
    public List<SemesterInferfaces.SemesterTypeChangedListener> findLayoutFieldsWithSemesterTypeChangedListener()
    {
        List<SemesterInferfaces.SemesterTypeChangedListener> result = new ArrayList<>();
        for (final LayoutFieldManager field : mLayoutFields)
        {
            ViewType viewType = field.getViewType();
            if (viewType instanceof SemesterInferfaces.SemesterTypeChangedListener)
            {
                result.add((SemesterInferfaces.SemesterTypeChangedListener) viewType);
            }

            final FieldHandler subFieldHandler = viewType.getSubFieldHandler();
            if (subFieldHandler != null)
            {
                result.addAll(subFieldHandler.findLayoutFieldsWithSemesterTypeChangedListener());
            }
        }
        return result;
    }

    /**
     * Iterate over all fields and search for ViewTypes of VT_type,
     * including the fields of sub field handlers.
     *
     * @return a list with zero or more view types
     */
    public <T extends ViewType> List<T> getViewTypesByClass(final Class<T> VT_type)
    {
        List<T> result = new ArrayList<>();

        for (final LayoutFieldManager field : mLayoutFields)
        {
            ViewType vt = field.getViewType();
            // isAssignableFrom also accepts subclasses of VT_type. That check is what the
            // unchecked cast below relies on.
            if (VT_type.isAssignableFrom(vt.getClass()))
            {
                result.add((T) vt);
            }

            FieldHandler subFieldHandler = vt.getSubFieldHandler();

            if (subFieldHandler != null)
            {
                result.addAll(subFieldHandler.getViewTypesByClass(VT_type));
            }
        }

        return result;
    }

    public interface SummaryResultCallback
    {
        void onSummaryResultBuilt(SummaryResult summaryResult);
    }

    /**
     * The callback runs synchronously, before this method returns, with an empty separator.
     * Skipped fields are left out. All view types write into one ordered map, so entries follow
     * field order and a repeated key keeps the later value.
     */
    public void buildSummaryResult(boolean getLabels, FieldHandler.SummaryResultCallback resultCallback)
    {
        final String separator = "";
        final LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (final LayoutFieldManager field : mLayoutFields)
        {
            if (!field.isSkipped())
            {
                field.getViewType().fillSummary(result, getLabels);
            }
        }
        resultCallback.onSummaryResultBuilt(new SummaryResult(separator, result));
    }

    public void onResume()
    {
        if (!mIsResumed)
        {
            for (final LayoutFieldManager field : mLayoutFields)
            {
                field.getViewType().onResume();
            }
            mIsResumed = true;
        }
    }

    /**
     * Always forwarded to every field, even when not resumed, and always resets the flag so the
     * next onResume runs again.
     */
    public void onPause()
    {
        for (final LayoutFieldManager field : mLayoutFields)
        {
            field.getViewType().onPause();
        }
        mIsResumed = false;
    }

    public void onDestroy()
    {
        for (final LayoutFieldManager field : mLayoutFields)
        {
            field.getViewType().onDestroy();
        }
    }

    /**
     * Only results whose Intent carries a field identification under BaseFragment.ARG_FIELD are
     * routed. All others are ignored.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (data != null)
        {
            final LayoutFieldIdentification ident =
                    (LayoutFieldIdentification) data.getParcelableExtra(BaseFragment.ARG_FIELD);
            if (ident != null)
            {
                onFieldActivityResult(ident, requestCode, resultCode, data);
            }
        }
    }

    public void onFieldActivityResult(final LayoutFieldIdentification ident, final int requestCode, final int resultCode,
            final Intent data)
    {
        final LayoutFieldManager field = findField(ident);
        if (field != null)
        {
            field.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            // With no matching field, the result is queued on every subproduct choice field, not a
            // chosen one. It is logged and the blocks dumped only when no such field exists.
            boolean handled = false;
            // activity might have spawned by a sub-product-handler
            for (final LayoutFieldManager subProdField : getSubproductFields().values())
            {
                final ViewType vt = subProdField.getViewType();
                if (vt instanceof ViewTypeChoiceSubProduct)
                {
                    ViewTypeChoiceSubProduct vtsp = (ViewTypeChoiceSubProduct) vt;
                    vtsp.addActivityResult(new ViewTypeChoiceSubProduct.ActivityResult(requestCode, resultCode, data));
                    handled = true;
                }
            }
            if (!handled)
            {
                LogCat.e(TAG, "onActivityResult: field not found: " + ident);
                dumpBlocks("onFieldActivityResult");
            }
        }
    }

    public void dumpBlocks(final String msg)
    {
        // "none" stands in for the id when this handler has no product, so getProductIdentifier is
        // not called.
        final String id = hasProduct() ? getProductIdentifier().getSerializedJsonString() : "none";
        dumpBlocks(getFields(), msg, "id=" + id);
    }

    public static void dumpBlocks(final Map<String, Map<String, LayoutFieldManager>> blocks, final String msg,
            final String info)
    {
    }
}
