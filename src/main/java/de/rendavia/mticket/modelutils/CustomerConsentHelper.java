package de.rendavia.mticket.modelutils;

import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The customer consents of a cart summary: fields of the request block "customer_consent" that
 * the customer accepts before buying.
 */
public final class CustomerConsentHelper {

    static final String REQUEST_BLOCK_CUSTOMER_CONSENT = "customer_consent";

    /** The value a consent field is sent with once it is accepted. */
    static final String VALUE_ACCEPTED = "1";

    private CustomerConsentHelper() {
    }

    /**
     * Whether the summary holds consents that must be accepted; with pendingOnly, consents that
     * the server already gives as accepted do not count.
     */
    public static boolean isCustomerConsentRequired(final List<BaseLayoutBlock> layoutBlocks, final boolean pendingOnly) {
        for (final BaseLayoutField field : getConsentFields(layoutBlocks)) {
            if (!pendingOnly || !isAccepted(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the consent fields of the summary into the request body, as accepted or not.
     */
    public static void acceptCustomerConsent(final BuyRequestBody body, final List<BaseLayoutBlock> layoutBlocks,
                                             final boolean accepted) {
        final Map<String, String> consentFields = new LinkedHashMap<>();
        for (final BaseLayoutField field : getConsentFields(layoutBlocks)) {
            consentFields.put(field.getName(), accepted ? VALUE_ACCEPTED : "0");
        }
        body.setCustomerConsentFields(consentFields);
    }

    private static boolean isAccepted(final BaseLayoutField field) {
        final Object value = field.getValue();
        return value != null && (VALUE_ACCEPTED.equals(value.toString()) || Boolean.TRUE.equals(value)
                || "true".equals(value.toString()));
    }

    private static List<BaseLayoutField> getConsentFields(final List<BaseLayoutBlock> layoutBlocks) {
        final List<BaseLayoutField> result = new ArrayList<>();
        if (layoutBlocks == null) {
            return result;
        }
        for (final BaseLayoutBlock block : layoutBlocks) {
            if (block == null || block.getFields() == null) {
                continue;
            }
            for (final BaseLayoutField field : block.getFields()) {
                if (REQUEST_BLOCK_CUSTOMER_CONSENT.equals(field.getRequestBlock())) {
                    result.add(field);
                }
            }
        }
        return result;
    }
}
