/*
 * Base for layout field types: it keeps the field's LayoutFieldManager and builds its ViewType
 * once, from inside the constructor. Subclasses decide which ViewType fits the model by overriding
 * createViewType, and callers read the cached result through getViewType.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.viewtypes.ViewType;

public abstract class FieldType {
    /**
     * Type identifiers as plain strings. Several values differ from their constant names
     * (TYPE_EXTERNAL_ENTITLEMENT is "customer"), so any comparison has to use the value.
     */
    public static final String TYPE_FIXED = "fixed";
    public static final String TYPE_SUB_PRODUCT = "subproduct";
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_EXTERNAL_ENTITLEMENT = "customer";
    public static final String TYPE_VOUCHER = "voucher";
    public static final String TYPE_DISPLAY = "display";
    public static final String TYPE_PAYMENT_PARAMETER = "payment_property";
    public static final String TYPE_CUSTOMER_CONSENT = "customer_consent";
    public static final String TYPE_PERSONALIZATION = "personalization_property";
    public static final String TYPE_ACCOUNT_PARAMETER = "account_field";
    public static final String TYPE_CUSTOMER_CREDIT = "customer_credit";
    public static final String TYPE_CREDIT_AMOUNT = "credit_amount";
    public static final String TYPE_TCONNECT_CLIENT = "rentero_connect_client";
    public static final String TYPE_TCONNECT_CLIENT_AUTHORIZED = "rentero_connect_client_authorized";
    public static final String TYPE_ORIGIN = "origin";
    private final ViewType mViewType;
    private LayoutFieldManager mFieldView;

    FieldType(LayoutFieldManager view) {
        // Assigned before createViewType runs, so overrides can already call getFieldView().
        mFieldView = view;

        // Runs the subclass override during super construction, before any subclass instance
        // fields are assigned; overrides may rely only on static state and getFieldView().
        mViewType = createViewType(view.getModel());
    }

    public LayoutFieldManager getFieldView() {
        return mFieldView;
    }

    public abstract ViewType createViewType(BaseLayoutField model);

    public final ViewType getViewType() {
        return mViewType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
