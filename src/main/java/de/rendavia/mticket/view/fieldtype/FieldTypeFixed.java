/*
 * Chooses the ViewType for a fixed layout field by comparing the model's name against a set of
 * known field names. Several names share one view: five date names, three location names, and the
 * quantity and person-number names. The personalization switch additionally depends on whether the
 * active backend supports ticket users. Any name that is not recognised gets a ViewTypeNothing, as
 * does the product field itself. The choice is made once, from FieldType's constructor, and is
 * then cached there.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckBoxPersonalization;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckbox;
import de.rendavia.mticket.view.viewtypes.ViewTypeDateFixed;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogQuantity;
import de.rendavia.mticket.view.viewtypes.ViewTypeLocation;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypePaymentChoice;
import de.rendavia.mticket.view.viewtypes.ViewTypeTicketUser;
import de.rendavia.mticket.view.viewtypes.ViewTypeVoucher;
import de.rendavia.mticket.view.viewtypes.ViewTypeZone;

public class FieldTypeFixed extends FieldType {

    private static final String TAG = "FieldTypeFixed";
    /**
     * Field names matched against BaseLayoutField.getName() in createViewType.
     */
    private static final String NAME_PRODUCT = "product";
    private static final String NAME_LOCATION = "location";
    private static final String NAME_VIA = "via";
    private static final String NAME_DESTINATION = "destination";
    private static final String NAME_VOUCHER = "voucher";
    private static final String NAME_QUANTITY = "quantity";
    private static final String NAME_EMAIL_REMINDER = "email_reminder";
    private static final String NAME_PAYMENT_CHOICE = "payment_choice";
    private static final String NAME_ZONES = "zones";
    private static final String NAME_DATE = "validation_date";
    private static final String NAME_DATE_END = "validation_end_date";
    private static final String NAME_DATE_VALID_FROM = "product_valid_from_date";
    private static final String NAME_DATE_RETURN = "product_return_date";
    private static final String NAME_DATE_VALID_REBUY = "re_buy_validity_begin";
    private static final String NAME_SWITCH = "personalization_switch";
    private static final String NAME_PERSON_NUMBER = "person_number";


    public FieldTypeFixed(LayoutFieldManager view) {
        super(view);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // A null name matches no constant, because equals is called on the constant, so it falls
        // through to ViewTypeNothing.
        final String name = model.getName();

        // The product field deliberately renders nothing, which is the same result as the final
        // fallback.
        if (NAME_PRODUCT.equals(name)) {
            return new ViewTypeNothing(getFieldView());

        } else if (NAME_DATE_VALID_REBUY.equals(name)
                || NAME_DATE.equals(name)
                || NAME_DATE_END.equals(name)
                || NAME_DATE_RETURN.equals(name)
                || NAME_DATE_VALID_FROM.equals(name)) {
            // All five validity, return and rebuy dates share the fixed-date view.
            return new ViewTypeDateFixed(getFieldView());

        } else if (NAME_SWITCH.equals(name)) {
            // Read once at construction, so a backend that changes later does not swap the view of
            // an existing field type.
            if (BackendManager.getActiveBackend().hasFeatureTicketUser()) {
                return new ViewTypeTicketUser(getFieldView());
            }

            return new ViewTypeCheckBoxPersonalization(getFieldView());

        } else if (NAME_ZONES.equals(name)) {
            return new ViewTypeZone(getFieldView());

        } else if (NAME_LOCATION.equals(name) || NAME_VIA.equals(name) || NAME_DESTINATION.equals(name)) {
            // Location, via and destination fields share one location view.
            return new ViewTypeLocation(getFieldView());

        } else if (NAME_QUANTITY.equals(name) || NAME_PERSON_NUMBER.equals(name)) {
            // Person number uses the same quantity dialog as quantity.
            return new ViewTypeDialogQuantity(getFieldView());

        } else if (NAME_PAYMENT_CHOICE.equals(name)) {
            return new ViewTypePaymentChoice(getFieldView());

        } else if (NAME_VOUCHER.equals(name)) {
            return new ViewTypeVoucher(getFieldView());

        } else if (NAME_EMAIL_REMINDER.equals(name)) {
            // Unlike the other branches, the checkbox also receives the field name.
            return new ViewTypeCheckbox(getFieldView(), name);

        }
        // Fallback for every unrecognised name.
        return new ViewTypeNothing(getFieldView());
    }
}
