package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCreditAmount;
import de.rendavia.mticket.view.viewtypes.ViewTypeMultipleSubProduct;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;
import de.rendavia.mticket.view.viewtypes.ViewTypeSummaryItemProduct;
import de.rendavia.mticket.view.viewtypes.ViewTypeSummaryItemVoucher;
import de.rendavia.mticket.view.viewtypes.ViewTypeText;
import de.rendavia.mticket.view.viewtypes.choice.ViewTypeChoiceSubProduct;

/**
 * Field type of every field that is not {@link FieldType#TYPE_FIXED}: the view type follows the
 * field's type.
 */
public class FieldTypeDefault extends FieldType {

    public FieldTypeDefault(LayoutFieldManager view) {
        super(view);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        final String type = model.getType();
        if (TYPE_SUB_PRODUCT.equals(type) && model.isSubProductField()) {
            // One sub product is shown with its own fields, several are offered as a choice.
            if (model.getSubProductIdentifiers().size() > 1) {
                return new ViewTypeChoiceSubProduct(getFieldView());
            }
            return new ViewTypeMultipleSubProduct(getFieldView());
        } else if (TYPE_PRODUCT.equals(type)) {
            return new ViewTypeSummaryItemProduct(getFieldView());
        } else if (TYPE_VOUCHER.equals(type)) {
            return new ViewTypeSummaryItemVoucher(getFieldView());
        } else if (TYPE_CREDIT_AMOUNT.equals(type)) {
            return new ViewTypeCreditAmount(getFieldView());
        } else if ("photo".equals(model.getName())) {
            return new ViewTypeProfileImage(getFieldView());
        } else if (TYPE_ACCOUNT_PARAMETER.equals(type) || TYPE_PAYMENT_PARAMETER.equals(type)
                || TYPE_PERSONALIZATION.equals(type) || TYPE_EXTERNAL_ENTITLEMENT.equals(type)) {
            // Properties of the customer, the payment or the ticket holder are typed in.
            return new ViewTypeText(getFieldView());
        }
        return new ViewTypeNothing(getFieldView());
    }
}
