package de.rendavia.mticket.view.viewtypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.gson.ValidatorDeserializer;
import de.rendavia.mticket.gson.VisibleIfDeserializer;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.content.ChangeableIf;
import de.rendavia.mticket.model.content.ChangeableIfAlways;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.DateCorrection;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rendavia.mticket.view.viewtypes.content.VisibleIf;
import de.rendavia.mticket.view.viewtypes.content.VisibleIfAlways;
import de.rentero.mobile.android.R;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base for one form field. It owns the value, the validators, the error text, and the visible and
 * changeable state parsed from the field's JSON "content". It also renders these through an
 * EosUiViewHolder.
 */
public abstract class ViewType implements View.OnClickListener {
    private static final String TAG = "ViewType";

    protected static final String VALUE = "value";

    /**
     * Type codes for updateView: ID_VALUE shows the value as headline, ID_ERROR shows an error.
     * Any other code, such as 0, only reapplies the enabled state.
     */
    protected static final int ID_VALUE = 1, ID_ERROR = 2;

    public static final int REQUEST_FIRST_SUB = 10;

    protected final String iconIdentifier;
    protected boolean mEnabled = true;

    /**
     * local visibility flag, set via {@link #setVisibleLocal(boolean)}
     */
    private boolean mVisibleLocal = true;

    private final LayoutFieldManager mLayoutFieldManager;

    private final EosUiViewHolder mViewHolder;

    private ValidatorList mValidators;

    /**
     * Über welche JSON Bedingung wird entschieden ob das Feld sichtbar ist.
     */
    private VisibleIf mVisibleIf;

    /**
     * Über welche JSON Bedingung wird angezeigt mit welchen Bedingungen das Feld aktiv/inaktiv ist
     */
    public ChangeableIf mChangeableIf;

    private String mCurrentValue, mCurrentError;
    private String mValidateValue;
    private FieldHandler mContainerFieldHandler;
    private boolean mResumed;

    public ViewType(LayoutFieldManager fieldView) {
        this(fieldView, "");
    }

    public ViewType(LayoutFieldManager fieldView, String iconIdentifier) {
        this.iconIdentifier = iconIdentifier;
        // Must be assigned before parseValidators, which reads the model and resources through it.
        mLayoutFieldManager = fieldView;
        mValidators = parseValidators();

        // Runs inside this constructor, before subclass field initializers. mVisibleIf and
        // mChangeableIf are still null here, so the field counts as visible and changeable during
        // onCreateView.
        mViewHolder = onCreateView(LayoutInflater.from(fieldView.getParentView().getContext()), getModel());

        setDescription();

        // Without content JSON both conditions stay null, which isVisibleConfigured and
        // isChangable treat as visible and changeable.
        if (getLayoutFieldManager().getModel().getContentJson() != null) {
            mVisibleIf = parseVisibleIf(this, getLayoutFieldManager().getModel().getContentJson().get("visibleif"));

            mChangeableIf = parseChangeableIf(getLayoutFieldManager().getModel().getContentJson().get("changeableif"));
        }

        // Applied only after the conditions are parsed, so the initial enabled and visible state
        // reflects the JSON.
        setViewEnabled(isChangable());
        updateViewVisibility();

        if (mViewHolder != null) {
            mViewHolder.setOnClickListener(this);
            mViewHolder.getView().setFocusable(isFocusable());
        }
    }

    /**
     * Builds a key unique per field, e.g. "…ViewTypeText/pident:P/blk:personal/field:name/tag:x".
     */
    public String getStateTag(final Class<? extends ViewType> viewType, final String tag) {
        return viewType.getName()
                + "/pident:" + getProductIdentifier()
                + "/blk:" + getModel().getRequestBlock()
                + "/field:" + getModel().getName()
                + "/tag:" + tag;
    }

    /**
     * use to wrap the {@link ProductIdentifier} from {@link #getLayoutFieldManager()}
     */
    public ProductIdentifier getProductIdentifier() {
        return getLayoutFieldManager().getBlock().getModel().getProductIdentifier();
    }

    protected abstract EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model);

    /**
     * The deserializer needs this field, so a dedicated Gson is built here. A missing or JSON-null
     * condition yields VisibleIfAlways.
     */
    private static VisibleIf parseVisibleIf(final ViewType viewType, final JsonElement contentJsonElement) {
        return !GsonUtils.isNull(contentJsonElement)
                ? new GsonBuilder()
                .registerTypeAdapter(VisibleIf.class, new VisibleIfDeserializer(viewType))
                .create()
                .fromJson(contentJsonElement, VisibleIf.class)
                : new VisibleIfAlways(viewType);
    }

    private static ChangeableIf parseChangeableIf(final JsonElement contentJsonElement) {
        return !GsonUtils.isNull(contentJsonElement)
                ? GsonUtils.getGson().fromJson(contentJsonElement, ChangeableIf.class)
                : new ChangeableIfAlways();
    }

    /**
     * returns a fresh {@link VisibleIfAlways} instance for this field
     */
    public VisibleIf getVisibleIfOnDemand() {
        return new VisibleIfAlways(this);
    }

    /**
     * defines what the value of the field should be from the beginning
     * <p>
     * if the field is not changeable the value attribute from "content" is used if it exists,
     * otherwise the default value from "content"
     */
    public void initValue() {
        // A non-changeable field prefers content's "value". Otherwise, including when that value
        // is null, the "default" is used.
        if (!isChangable() && getModel().getContent().getValue() != null) {
            forceSetValueJson(getModel().getContent().getValue());
        } else {
            forceSetValueJson(getDefaultValueFromContent());
        }
    }

    /**
     * @return {@code true} if this type is visible according to JSON condition
     */
    public boolean isVisibleConfigured() {
        return mVisibleIf == null || mVisibleIf.isVisible();
    }

    /**
     * i know! if isVisible() returns true then isVisibleConfigured() is also true
     */
    public final boolean isVisible() {
        // Both the local flag and the JSON condition must allow it.
        return mVisibleLocal && isVisibleConfigured();
    }

    /**
     * @return {@code true} if the editText is changeble (not disabled)
     */
    public boolean isChangable() {
        return mChangeableIf == null || mChangeableIf.isChangeable();
    }

    public boolean isFocusable() {
        return isVisible() && isChangable();
    }

    /**
     * @return {@code true} if field is required
     */
    public boolean isRequired() {
        // A missing content or "required" flag counts as not required.
        if (getModel().getContent() != null && getModel().getContent().getRequired() != null) {
            return getModel().getContent().getRequired();
        }
        return false;
    }

    /**
     * @return {@code true} if this field will be saved if the user saves the product as favourite
     */
    public boolean saveToFavorites() {
        // A null flag counts as false.
        return Boolean.TRUE.equals(getModel().getContent().getSaveToFavourites());
    }

    /**
     * should only be called by fragment this view belongs to
     */
    public void onResume() {
        mResumed = true;
    }

    /**
     * should only be called by fragment this view belongs to
     */
    public void onPause() {
        mResumed = false;
    }

    public boolean isResumed() {
        return mResumed;
    }

    /**
     * starts a {@link Fragment} in container fragment (and passes this field's identifier to it)
     */
    public void startFragment(Fragment fragment, String tag) {
        Bundle args = fragment.getArguments();
        if (args == null) { // NOSONAR
            args = new Bundle();
            fragment.setArguments(args);
        }
        // Existing arguments and an identifier already set by the caller are kept.
        if (!args.containsKey(BaseFragment.ARG_FIELD)) {
            args.putParcelable(BaseFragment.ARG_FIELD, new FieldIdentifier(getLayoutFieldManager()));
        }

        getFragment().startFragment(fragment, tag);
    }

    /**
     * starts a {@link android.app.Activity} for a result in container fragment (and does some work for it)
     * <p>
     * {@link #onActivityResult(int, int, Intent)} must also be overridden
     *
     * @see BaseFragment#startActivityForResult(Intent, FieldIdentifier, int)
     * @see #onActivityResult(int, int, Intent)
     * @see #getFragment()
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        getFragment().startActivityForResult(intent, new FieldIdentifier(getLayoutFieldManager()), requestCode);
    }

    public BaseFragment getFragment() {
        return getLayoutFieldManager().getFragment();
    }

    public final LayoutFieldManager getLayoutFieldManager() {
        return mLayoutFieldManager;
    }

    public final BaseLayoutField getModel() {
        return getLayoutFieldManager().getModel();
    }

    public final Context getContext() {
        return mLayoutFieldManager.getParentView().getContext();
    }

    protected final Activity getActivity() {
        return EosViewUtils.unwrapActivityContext(getContext());
    }

    protected final Resources getResources() {
        return getContext().getResources();
    }

    public boolean shouldBeAddedToLayoutBlockView() {
        return true;
    }

    /**
     * @return a list of {@link Validator}, when a Validator is found parsed from {@link BaseLayoutField#getContent()}
     */
    public ValidatorList getValidators() {
        return mValidators;
    }

    public String getValue() {
        return mCurrentValue;
    }

    /**
     * @return returns true if is has local errors and sets them to ui if showLocalError is true
     */
    public boolean hasLocalErrors(boolean showLocalError, List<UnhandledError> unhandledErrors) {
        // Checks the stored value, not a temporary one. It returns true on error even when
        // showLocalError is false and nothing is shown.
        final ValidationError validationError = validateInput(false);

        if (validationError != null) {
            if (showLocalError) {
                setLocalValidationError(validationError.getErrorMessage());
                UnhandledError unhandledError = setError(validationError);

                if (unhandledErrors != null && unhandledError != null) {
                    unhandledErrors.add(unhandledError);
                }
            }
            return true;
        }

        // Clears any error on success, including one set from outside.
        resetError();
        return false;
    }

    public void setLocalValidationError(String validationErrorMessage) {
        // used by subclasses
    }

    public void setValue(String value) {
        this.setValue(value, true);
    }

    /**
     * A rejected value is not stored. Its error goes to the container field handler, which must be
     * set by then. The flag is passed on as forceSetValue's updateView.
     */
    public void setValue(String value, boolean validate) {
        ValidationError validationError = validateValue(value);
        if (validationError != null) {
            setLocalValidationError(validationError.getErrorMessage());
            getContainerFieldHandler().addError(validationError);
        } else {
            forceSetValue(value, validate);
        }
    }

    public void setCurrentValue(final String value) {
        this.mCurrentValue = value;
    }

    public void forceSetValueJson(String value) {
        forceSetValue(value);
    }

    /**
     * sets value to current value and also updates the view
     */
    public void forceSetValue(String value) {
        forceSetValue(value, true);
    }

    public void forceSetValue(String value, boolean updateView) {
        // Captured before the change so listeners are told only when the value really differs.
        // Null and null count as equal.
        String oldValue = getValue();
        // Clears any correction message, so handleCorrection must set its message after changing
        // the value.
        resetCorrectionMessage();
        resetError();

        mCurrentValue = value;

        if (updateView && mViewHolder != null) {
            updateView(mViewHolder, value, ID_VALUE);
        }

        if (!Objects.equals(value, oldValue)) {
            getLayoutFieldManager().onValueChanged();
        }
    }

    public CharSequence getDisplayText() {
        return getViewHolder().getValue();
    }

    /**
     * validates the value of the editText
     *
     * @return ValidationError if an error occurred or null if everything is fine
     */
    public ValidationError validateValue(String value) {
        // Validators read this through getValueToValidate(true). The finally block resets it so a
        // temporary value never outlives the call.
        mValidateValue = value;
        try {
            return validateInput(true);
        } finally {
            mValidateValue = null;
        }
    }

    private ValidationError validateInput(boolean isTemp) {
        String errorMessage;
        if (!mValidators.validateInput(this, isTemp)) {
            errorMessage = mValidators.getValidatorErrorMessage(this);
            return new ValidationError(getModel().getRequestBlock(),
                    getModel().getName(), errorMessage);
        } else {
            return null;
        }
    }

    /**
     * returns the temporary value under validation or the current value
     */
    public String getValueToValidate(boolean isTemp) {
        if (isTemp) {
            return mValidateValue;
        } else {
            return getValue();
        }
    }

    /**
     * sets an error message to the element
     *
     * @return if the element is not visible a {@link UnhandledError} will be returned
     */
    public UnhandledError setError(final ValidationError error) {
        // An error for a hidden field cannot be shown. It is handed back to the caller instead of
        // being stored.
        if (isVisible()) {
            mCurrentError = error.getErrorMessage();
            updateView(mViewHolder, error.getErrorMessage(), ID_ERROR);
            return null;
        } else {
            return new UnhandledError(this, error);
        }
    }

    public String getError() {
        return mCurrentError;
    }

    public void resetError() {
        mValidators.reset();
        mCurrentError = null;
        EosUiViewHolder viewHolder = getViewHolder();
        if (viewHolder != null) {
            // Type 0 only reapplies the enabled state.
            updateView(mViewHolder, null, 0);
            viewHolder.setErrorText(null);
        }
    }

    public boolean hasError() {
        // Also true for an error set via setError, which hasLocalError ignores.
        return mValidators.hasValidationError() || mCurrentError != null;
    }

    /**
     * @return true if value is invalid itself this does not consider an backend-error
     */
    public boolean hasLocalError() {
        return mValidators.hasValidationError();
    }

    /**
     * updates the views visibility
     */
    protected void updateViewVisibility() {
        if (getViewHolder() != null) {
            if (isVisible()) {
                getViewHolder().setVisibility(View.VISIBLE);
            } else {
                getViewHolder().setVisibility(View.GONE);
            }
        }
    }

    public void setVisibleLocal(boolean isVisible) {
        mVisibleLocal = isVisible;
        updateViewVisibility();
    }

    public void setViewEnabled(boolean enabled) {
        this.mEnabled = enabled;
        if (getViewHolder() != null) {
            getViewHolder().setEnabled(enabled);
            updateView(getViewHolder(), null, 0);
        }
    }

    /**
     * sets the view disabled independent of changeable.
     */
    public void setViewDisabledTemporary(boolean disabled) {
        if (disabled) {
            setViewEnabled(false);
        } else {
            // Re-enabling restores the JSON changeable state rather than forcing the view enabled.
            setViewEnabled(isChangable());
        }
    }

    public void fillSummary(Map<String, String> summary, boolean onlyFavouritesEntries) {
        // Don't set summary for fields without value
        if (!hasValue()
                || getViewHolder() == null
                || getViewHolder().getVisibility() != View.VISIBLE || getViewHolder().getView().getVisibility() != View.VISIBLE) {
            return;
        }
        // If summary should only be filled with favourite entries, check if field is allowed
        if (onlyFavouritesEntries && !saveToFavorites()) {
            return;
        }
        final String value = getSummaryValue();
        if (null == value) {
            return;
        }

        summary.put(getSummaryKey(), value);
    }

    protected String getSummaryValue() {
        return mCurrentValue;
    }

    protected String getSummaryKey() {
        return getModel().getLabel();
    }

    /**
     * return true if this field has a value (not null)
     */
    public boolean hasValue() {
        return mCurrentValue != null;
    }

    @Override
    public void onClick(View v) {
        onViewClick(mViewHolder);
    }

    protected abstract void onViewClick(EosUiViewHolder viewHolder);

    public EosUiViewHolder getViewHolder() {
        return mViewHolder;
    }


    /**
     * called after the view(s) have been created
     */
    public void onViewCreated() {
        // override in subclass
    }

    /**
     * @return a new ValidatorList with parsed Validators. Should only be called once in a lifecycle
     */
    protected ValidatorList parseValidators() {
        ValidatorList validators = new ValidatorList();
        // Runs from the constructor. If validator creation throws, it is logged and none of the
        // configured validators are added.
        try {
            if (getModel().getContent() != null && getModel().getContent().getValidators() != null) {
                validators.addAll(ValidatorDeserializer.createValidators(this, getModel().getContent().getValidators()));
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "Exception while initialising Validators", e);
        }

        // add default RequiredValidator if a field is required
        if (isRequired() && validators.getValidatorByClass(RequiredValidator.class) == null) {
            validators.add(new RequiredValidator(this, getResources().getString(R.string.eos_ms_field_required)));
        }

        return validators;
    }

    /**
     * parses the "default" value from json content attribute in blockform
     */
    protected String getDefaultValueFromContent() {
        if (getModel().getContent() != null) {
            return getModel().getContent().getDefault();
        }

        return null;
    }

    public FieldHandler getSubFieldHandler() {
        return null;
    }

    public abstract void putJsonValue(final JsonObject json, final boolean validate, final boolean onlyFavouriteEntries);

    protected void setDescription() {
        if (mViewHolder != null) {
            mViewHolder.setDescriptionText(getDescription());
        }
    }

    protected String getDescription() {
        return getLayoutFieldManager().getModel().getDescription();
    }

    public void addPropertyToRequestBlock(final JsonObject root, String value) {
        // A null value is written as JSON null, so the property is still present.
        addJsonElementToRequestBlock(root, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
    }

    public void addPropertyToRequestBlock(final JsonObject root, boolean value) {
        addJsonElementToRequestBlock(root, new JsonPrimitive(value));
    }

    /**
     * retrieves the request block by the given root and adds a property with {@link #getJsonFieldName()} as name
     */
    public void addJsonElementToRequestBlock(final JsonObject root, JsonElement toAdd) {
        final String requestBlock = getModel().getRequestBlock();
        // Without a request block the property is dropped and only a warning is logged.
        if (requestBlock == null) {
            LogCat.w(TAG, "The field \"" + getJsonFieldName() + "\" has no request_block");
            return;
        }

        final JsonObject object = getRequestBlockObject(root, requestBlock);
        object.add(getJsonFieldName(), toAdd);
    }

    /**
     * name of the property this field adds to its request block
     */
    public String getJsonFieldName() {
        return getModel().getName();
    }

    /**
     * Creates the named block when absent, e.g. {} becomes {"personal":{}}. An existing member
     * that is not an object fails the cast.
     */
    public static JsonObject getRequestBlockObject(final JsonObject root, final String requestBlockName) {
        JsonObject requestBlockObject = (JsonObject) root.get(requestBlockName);
        if (requestBlockObject == null) {
            requestBlockObject = new JsonObject();
            root.add(requestBlockName, requestBlockObject);
        }
        return requestBlockObject;
    }

    public static JsonArray getRequestBlockArray(final JsonObject root, final String requestBlockName) {
        JsonArray requestBlockArray = (JsonArray) root.get(requestBlockName);
        if (requestBlockArray == null) {
            requestBlockArray = new JsonArray();
            root.add(requestBlockName, requestBlockArray);
        }
        return requestBlockArray;
    }
    // #########
    // ## UI Update
    // #########

    protected void updateView(final EosUiViewHolder viewHolder, final String contentDescription, int type) {
        // Dereferences viewHolder unconditionally and reapplies mEnabled for every type.
        viewHolder.setEnabled(mEnabled);

        switch (type) {
            case ID_VALUE:
                viewHolder.setHeadlineText(contentDescription);
                viewHolder.setErrorText(null);
                break;
            case ID_ERROR:
                // Every displayed error is also reported as a tracking event.
                Tracking.getTracker().trackErrorEvent(mLayoutFieldManager.getModel().getName(), contentDescription);
                viewHolder.setErrorText(contentDescription);
                break;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + getJsonFieldName() + " request_block=" + getModel().getRequestBlock() + " value=" + getValue() + "}";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // override in subclass
    }

    public void saveInstanceState(final Bundle outState) {
        // override in subclass
    }

    public void restoreInstanceState(final Bundle savedInstance) {
        // override in subclass
    }

    public void onDestroy() {
        // override in subclass
    }

    protected void focusNextView() {
        LayoutFieldManager layoutFieldManager = getLayoutFieldManager().getNext();

        // The last field has no successor, so the soft keyboard is toggled instead.
        if (layoutFieldManager == null) {
            InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            return;
        }

        ViewType viewType = layoutFieldManager.getViewType();

        if (viewType == null) {
            return;
        }

        // Non-focusable fields are skipped recursively. Only dialog and text fields are opened,
        // and any other type ends the chain.
        if (viewType.isFocusable()) {
            if (viewType instanceof ViewTypeDialog) {
                ((ViewTypeDialog) viewType).showDialog();
            } else if (viewType instanceof ViewTypeText) {
                ((ViewTypeText) viewType).onViewClick(viewType.getViewHolder());
            }
        } else {
            viewType.focusNextView();
        }

    }

    public ProductIdentifier getChosenProductIdentifier() {
        return null;
    }

    protected String getDefaultValue() {
        return null;
    }

    public void handleCorrection(final Correction correction) {
        // Only date corrections replace the value. A message is shown for any correction that has
        // one.
        if (correction instanceof DateCorrection) {
            this.forceSetValue(((DateCorrection) correction).getCorrectedValue());
        }
        if (correction.hasMessage()) {
            setCorrectionMessage(correction.getMessage());
        }
    }

    protected void setCorrectionMessage(CharSequence correctionMessage) {
        if (mViewHolder != null)
            mViewHolder.setCorrectionText(correctionMessage);
    }

    protected void resetCorrectionMessage() {
        if (mViewHolder != null)
            mViewHolder.setCorrectionText("");
    }

    public boolean isEmpty(final boolean validate) {
        String value = getValueToValidate(validate);

        // A value of only whitespace counts as empty.
        return value == null || value.trim().length() <= 0;
    }

    public FieldHandler getContainerFieldHandler() {
        return mContainerFieldHandler;
    }

    public void setContainerFieldHandler(FieldHandler mContainerFieldHandler) {
        this.mContainerFieldHandler = mContainerFieldHandler;
    }

    public void notifyEvent(final FieldEvent event) {
        if (mContainerFieldHandler != null) {
            mContainerFieldHandler.notifyEvent(event);
        }
    }

    public View getView() {
        if (getViewHolder() != null) {
            return getViewHolder().getView();
        }
        return null;
    }
}
