/*
 * Holds one ticket's purchase metadata (ids, texts, price, validity dates, return trip data,
 * device binding and next actions) and answers time-based questions about it. Instances come from
 * Gson, which uses the snake_case field names and maps next_actions through @SerializedName, or
 * from a TicketMetaDto via fromDto. Validity checks share a fallback chain: template end, then
 * display end, then validity end, then epoch zero. Action lookups scan the next-actions list in
 * order. getTicketState caches a TicketStateFactory result until a flag setter clears it or the
 * cached state's end passes.
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mobileservice.ticket.dto.TicketMetaDto;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LegacyDateUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.activation.Activation;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;
import de.rendavia.mticket.model.ticket.ticketstate.TicketStateFactory;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public class BaseTicketMeta extends BaseModel {

    private static final String TAG = "BaseTicketMeta";

    private String purchase_id;
    /**
     * Filled lazily by getMetaId from purchase_id and backend_key unless set explicitly, and never
     * rebuilt once set.
     */
    private String meta_id;
    private String backend_key;
    private String description;
    private String title;
    private String customer_code;
    private String distribution_method;
    private String device_identifier;
    private String currency;
    private String valid_datetime_string;
    private Activation activation;
    private boolean anonymous;
    /**
     * These three transient flags are skipped by Java serialization and by Gson's default rules,
     * so a restored object starts with them false. Their setters clear the cached ticket state,
     * and equals/hashCode compare them.
     */
    private transient boolean hasTemplate = false;
    private transient boolean loading = false;
    private transient boolean hasDownloadError = false;
    /**
     * Neither security flag takes part in equals or hashCode.
     */
    private boolean ticket_security_enabled = false;
    private boolean ticket_security_fallback = false;
    private Date validity_begin;
    private Date validity_end;
    /**
     * Expiration of the ticket.
     * Null to use {@link #validity_end} as end time.
     */
    private Date display_valid_end;
    /**
     * End of the validity of a ticket template.
     * Null to use the effective validity end as template end time.
     */
    private Date display_ticket_template_end;
    private Date purchase_datetime;
    private Date return_trip_validity_begin;
    private Date return_trip_validity_end;
    private BigDecimal price;
    private BigDecimal vat;

    /**
     * Gson fills this list from the JSON key next_actions. It may still be null after that, so
     * read it through getTicketActions.
     */
    @SerializedName("next_actions")
    private List<TicketAction> ticketActions;

    /**
     * Cached ticket state, reset whenever a field affecting it changes.
     */
    private TicketState mTicketState;
    /**
     * Transient and left out of equals/hashCode, so it does not survive serialization and does not
     * affect equality.
     */
    private transient Map<String, String> templatePlaceholderSubstitutions;

    public String getMetaId() {
        // The id is built and cached on the first call. For example, purchase "P1" and backend "B"
        // give "P1_B". A null part becomes the text "null", and later setPurchaseId or
        // setBackendKey calls do not change a cached id.
        if (meta_id == null) {
            meta_id = purchase_id + "_" + backend_key;
        }
        return meta_id;
    }

    public void setMetaId(String meta_id) {
        this.meta_id = meta_id;
    }

    public String getPurchaseId() {
        return purchase_id;
    }

    public void setPurchaseId(String purchase_id) {
        this.purchase_id = purchase_id;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public void setBackendKey(String backend_key) {
        this.backend_key = backend_key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean hasDescription() {
        return description != null && TextUtils.isGraphic(description);
    }

    public boolean hasDeviceIdentifier() {
        return device_identifier != null && TextUtils.isGraphic(device_identifier);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(final boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public void setCustomerCode(String customer_code) {
        this.customer_code = customer_code;
    }

    public long getValidityBegin() {

        // A missing begin falls back to epoch 0. Every later time then counts as past the begin,
        // so isFuture is false and isValid depends only on the end.
        if (validity_begin == null) {
            LogCat.w(TAG,
                    "getValidityBegin(): The parameter validity_begin of the ticket " +
                            this.getPurchaseId() + " is null. Using Fallback 01.01.1970 00:00:00.");
            return new Date(0).getTime();
        }

        return validity_begin.getTime();
    }

    public void setValidityBegin(long millis) {
        validity_begin = new Date(millis);
    }

    public long getValidityEnd() {
        // A missing end also yields 0. With no display end, getEffectiveValidityEnd is then 0, and
        // isExpired(now) is true for any positive time.
        if (validity_end == null) {
            LogCat.w(TAG,
                    "getValidityEnd(): The parameter validity_end of the ticket " +
                            this.getPurchaseId() + " is null. Using Fallback 01.01.1970 00:00:00.");
            return new Date(0).getTime();
        }

        return validity_end.getTime();
    }

    public void setValidityEnd(long millis) {
        validity_end = new Date(millis);
    }

    public boolean hasDisplayValidEnd() {
        // A stored negative Date counts as unset, although getDisplayValidEnd would still return
        // its negative value.
        return display_valid_end != null && display_valid_end.getTime() >= 0;
    }

    public long getDisplayValidEnd() {
        if (display_valid_end != null) {
            return display_valid_end.getTime();
        }
        // -1 is the "unset" result. isReturnTripPending relies on it, because no positive time is
        // below -1.
        return -1;
    }

    public void setDisplayValidEnd(final long millis) {
        // Negative input clears the field, so the -1 returned by getDisplayValidEnd can be passed
        // back in to mean "unset".
        if (millis >= 0) {
            display_valid_end = new Date(millis);
        } else {
            display_valid_end = null;
        }
    }

    public long getEffectiveValidityEnd() {
        // If a display end is present it overrides the validity end. For example, validity_end
        // 1000 and display_valid_end 5000 give 5000; with no display end the result is 1000.
        if (hasDisplayValidEnd()) {
            return display_valid_end.getTime();
        } else {
            return getValidityEnd();
        }
    }

    public boolean hasDisplayTicketTemplateEnd() {
        return display_ticket_template_end != null && display_ticket_template_end.getTime() >= 0;
    }

    public long getDisplayTicketTemplateEnd() {
        if (display_ticket_template_end != null) {
            return display_ticket_template_end.getTime();
        }
        return -1;
    }

    public void setDisplayTicketTemplateEnd(final long millis) {
        if (millis >= 0) {
            display_ticket_template_end = new Date(millis);
        } else {
            display_ticket_template_end = null;
        }
    }

    /**
     * Get the template end time or if not set the ticket end time.
     *
     * @return the template end time.
     */
    public long getEffectiveTemplateExpiredTime() {
        // The full chain is template end, then display end, then validity end, then 0. For
        // example, with no template end, display end 5000 and validity end 1000, the result is
        // 5000, so isTemplateExpired(6000) is true and isTemplateExpired(4000) is false.
        if (hasDisplayTicketTemplateEnd()) {
            return getDisplayTicketTemplateEnd();
        } else {
            return getEffectiveValidityEnd();
        }
    }

    public String getValidDatetimeString() {
        return valid_datetime_string;
    }

    public void setValidDatetimeString(String valid_datetime_string) {
        this.valid_datetime_string = valid_datetime_string;
    }

    public String getDistributionMethod() {
        return distribution_method;
    }

    public void setDistributionMethod(String distribution_method) {
        this.distribution_method = distribution_method;
    }

    public boolean isExternalEntitlement() {
        // Exact, case-sensitive match; a null method gives false.
        return "external_entitlement".equals(this.distribution_method);
    }

    public long getPurchaseDatetime() {
        // Requires purchase_datetime to be set by setPurchaseDatetime, Gson or fromDto.
        return purchase_datetime.getTime();
    }

    public Date getPurchaseDatetimeAsDate() {
        return purchase_datetime;
    }

    public void setPurchaseDatetime(long millis) {
        purchase_datetime = new Date(millis);
    }

    public boolean hasTemplate() {
        return hasTemplate;
    }

    public void setTemplate(boolean hasTemplate) {
        // Clears the cached state so the next getTicketState call builds a new one instead of
        // returning a state made before this change.
        this.hasTemplate = hasTemplate;
        invalidateTicketState();
    }

    public long getWarnTimeEnd(int notifyOnExpiredWarnTime) {
        // The warn time is in seconds, added to the purchase time in milliseconds. For example, a
        // purchase at 10_000 ms with a warn time of 60 gives 70_000 ms.
        return purchase_datetime.getTime() + notifyOnExpiredWarnTime * 1000;
    }

    public boolean isExpired(long defaultTime) {
        // Strict comparison: a ticket whose effective end equals the given time is not yet
        // expired.
        return getEffectiveValidityEnd() < defaultTime;
    }

    public boolean isTemplateExpired(Context context) {
        // Uses the network time from the main component instead of the device clock.
        return isTemplateExpired(
                MainComponentLocator.getMainComponent(context).getNetworkTimeUtils().getNetworkTime());
    }

    public boolean isTemplateExpired(long defaultTime) {
        return getEffectiveTemplateExpiredTime() < defaultTime;
    }

    public boolean isValid(long defaultTime) {
        // Both bounds are inclusive. For example, with begin 100 and effective end 200, times 100
        // and 200 are valid and 201 is not.
        return getValidityBegin() <= defaultTime && (getEffectiveValidityEnd() >= defaultTime);
    }

    public boolean isWarn(long defaultTime, int notifyOnExpiredWarnTime) {
        // Warns only in the window from purchase to purchase plus the warn time, and only once
        // validity has begun. For example, with begin 0, purchase 10_000 and warn 60, time 50_000
        // gives true and 80_000 gives false.
        if (isFuture(defaultTime)) { // this ticket is not valid now
            return false;
        } else if (purchase_datetime.getTime() > defaultTime) {
            return false;
        } else if ((getWarnTimeEnd(notifyOnExpiredWarnTime) > defaultTime)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFuture(long defaultTime) {
        return getValidityBegin() > defaultTime;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getPriceString() {
        return price == null ? null : price.toString();
    }

    public void setPrice(final BigDecimal price) {
        this.price = price;
    }

    public void setPriceString(final String price) {
        // Malformed text makes the BigDecimal constructor throw NumberFormatException; null clears
        // the price.
        this.price = price == null ? null : new BigDecimal(price);
    }

    public BigDecimal getVat() {
        return vat;
    }

    public String getVatString() {
        return vat == null ? null : vat.toString();
    }

    public void setVat(final BigDecimal vat) {
        this.vat = vat;
    }

    public void setVatString(final String vat) {
        this.vat = vat == null ? null : new BigDecimal(vat);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public String getDeviceIdentifier() {
        return device_identifier;
    }

    public void setDeviceIdentifier(final String device_identifier) {
        this.device_identifier = device_identifier;
    }

    public boolean isTicketForThisDevice(final Context context) {
        // The device is only checked when the active backend offers a security provider and this
        // ticket has security enabled; otherwise every device matches.
        if (BackendManager.getActiveBackend().hasTicketSecurityProvider() && isTicketSecurityEnabled()) {
            final TicketSecurityProvider provider =
                    BackendManager.getActiveBackend().getTicketSecurityProvider(context);
            // With no provider, or a provider that returns no identifier, "none" is compared
            // instead. That matches only a stored "none".
            String deviceIdentifier = "none";
            if (provider != null) {
                String temp = provider.getDeviceIdentifier();
                if (temp != null) {
                    deviceIdentifier = temp;
                }
            }
            // A null stored identifier never matches, because equals is called on the non-null
            // local value.
            return deviceIdentifier.equals(getDeviceIdentifier());
        } else {
            return true;
        }
    }

    public boolean hasAnyDeviceId() {
        // Weaker than hasDeviceIdentifier: a whitespace-only identifier passes here but fails the
        // isGraphic check there.
        return getDeviceIdentifier() != null && !TextUtils.isEmpty(getDeviceIdentifier());
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidateTicketState();
    }

    public boolean hasDownloadError() {
        return hasDownloadError;
    }

    public void setDownloadError(boolean hasDownloadError) {
        this.hasDownloadError = hasDownloadError;
        invalidateTicketState();
    }

    public boolean isTicketSecurityEnabled() {
        return ticket_security_enabled;
    }

    public void setTicketSecurityEnabled(boolean ticketSecurity) {
        this.ticket_security_enabled = ticketSecurity;
    }

    public boolean isTicketSecurityFallback() {
        return ticket_security_fallback;
    }

    public void setTicketSecurityFallback(final boolean ticketSecurityFallback) {
        this.ticket_security_fallback = ticketSecurityFallback;
    }

    public boolean canBuyAgain() {
        // True exactly when getRebuyNextAction finds an action.
        return getRebuyNextAction() != null;
    }

    public TicketIdentifier getTicketIdentifier() {
        // Copies only purchase id, customer code and anonymous flag; the backend key is not part
        // of the identifier.
        final TicketIdentifier identifier = new TicketIdentifier();
        identifier.setTicketId(purchase_id);
        identifier.setCustomerCode(customer_code);
        identifier.setAnonymous(anonymous);
        return identifier;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so a subclass instance can equal a plain BaseTicketMeta with the same
        // compared fields.
        if (!(obj instanceof BaseTicketMeta)) {
            return false;
        }
        final BaseTicketMeta other = (BaseTicketMeta) obj;
        if (anonymous != other.anonymous) {
            return false;
        }
        if (!Objects.equals(purchase_id, other.purchase_id)) {
            return false;
        }
        if (!Objects.equals(title, other.title)) {
            return false;
        }
        if (!Objects.equals(description, other.description)) {
            return false;
        }
        if (!Objects.equals(customer_code, other.customer_code)) {
            return false;
        }
        if (!Objects.equals(validity_begin, other.validity_begin)) {
            return false;
        }
        if (!Objects.equals(validity_end, other.validity_end)) {
            return false;
        }
        if (!Objects.equals(display_valid_end, other.display_valid_end)) {
            return false;
        }
        if (!Objects.equals(display_ticket_template_end, other.display_ticket_template_end)) {
            return false;
        }
        if (!Objects.equals(valid_datetime_string, other.valid_datetime_string)) {
            return false;
        }
        if (!Objects.equals(purchase_datetime, other.purchase_datetime)) {
            return false;
        }
        if (!Objects.equals(distribution_method, other.distribution_method)) {
            return false;
        }
        // getTicketActions turns a null list into an empty one on both sides, so null and empty
        // lists compare equal, and the comparison itself replaces a null field.
        if (!getTicketActions().equals(other.getTicketActions())) {
            return false;
        }
        if (!Objects.equals(price, other.price)) {
            return false;
        }
        if (!Objects.equals(vat, other.vat)) {
            return false;
        }
        if (!Objects.equals(currency, other.currency)) {
            return false;
        }
        if (!Objects.equals(device_identifier, other.device_identifier)) {
            return false;
        }
        // The transient UI flags are compared too, so toggling loading or download error changes
        // equality and hashCode.
        if (!Objects.equals(loading, other.loading)) {
            return false;
        }
        if (!Objects.equals(hasTemplate, other.hasTemplate)) {
            return false;
        }
        if (!Objects.equals(hasDownloadError, other.hasDownloadError)) {
            return false;
        }
        return Objects.equals(activation, other.activation);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined by the usual multiply-by-31 step; meta_id,
        // backend_key, the security flags and the return trip dates are left out of both.
        int result = purchase_id != null ? purchase_id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (anonymous ? 1 : 0);
        result = 31 * result + (customer_code != null ? customer_code.hashCode() : 0);
        result = 31 * result + (validity_begin != null ? validity_begin.hashCode() : 0);
        result = 31 * result + (validity_end != null ? validity_end.hashCode() : 0);
        result = 31 * result + (display_valid_end != null ? display_valid_end.hashCode() : 0);
        result = 31 * result + (display_ticket_template_end != null ? display_ticket_template_end.hashCode() : 0);
        result = 31 * result + (valid_datetime_string != null ? valid_datetime_string.hashCode() : 0);
        result = 31 * result + (purchase_datetime != null ? purchase_datetime.hashCode() : 0);
        result = 31 * result + (distribution_method != null ? distribution_method.hashCode() : 0);
        result = 31 * result + getTicketActions().hashCode();
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (vat != null ? vat.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (device_identifier != null ? device_identifier.hashCode() : 0);
        result = 31 * result + (activation != null ? activation.hashCode() : 0);
        result = 31 * result + (loading ? 1 : 0);
        result = 31 * result + (hasTemplate ? 1 : 0);
        result = 31 * result + (hasDownloadError ? 1 : 0);
        return result;
    }

    /**
     * Get the ticket actions.
     * <p/>
     * NEVER NULL.
     *
     * @return the ticket actions.
     */
    public List<TicketAction> getTicketActions() {
        // The list is created on first read and stored, so later writes through the returned list
        // go into this object.
        if (ticketActions == null) {
            ticketActions = new ArrayList<>();
        }
        return ticketActions;
    }

    public void setTicketActions(final List<TicketAction> ticketActions) {
        this.ticketActions = ticketActions;
    }

    /**
     * Detect a rebuy ticket action if any is present.
     *
     * @return the rebuy action if present, null otherwise.
     */
    public TicketAction getRebuyNextAction() {
        // Returns the first non-null match in list order, so if several rebuy actions exist the
        // earliest one wins.
        for (final TicketAction action : getTicketActions()) {
            if (action != null && action.forRebuy()) {
                return action;
            }
        }
        return null;
    }

    /**
     * Detect a favorite ticket action if any is present.
     *
     * @return the favorite action if present, null otherwise.
     */
    public TicketAction getFavoriteNextAction() {
        for (final TicketAction action : getTicketActions()) {
            if (action != null && action.forFavorites()) {
                return action;
            }
        }
        return null;
    }

    /**
     * Detect a top seller ticket action if any is present.
     *
     * @return the top seller action if present, null otherwise.
     */
    public TicketAction getTopSellerNextAction() {
        for (final TicketAction action : getTicketActions()) {
            if (action != null && action.forTopSeller()) {
                return action;
            }
        }
        return null;
    }

    /**
     * Get the product identifier of this ticket.
     *
     * @return the product identifier, or null if no action was found.
     */
    public ProductIdentifier getProductIdentifier() {
        // Precedence is rebuy, then favorite, then top seller. For example, with only a favorite
        // and a top seller action, the favorite's product is returned. Each chosen lookup runs
        // twice, once for the test and once for the value.
        return (getRebuyNextAction() != null) ?
                getRebuyNextAction().getCartProduct().getProductIdentifier() :
                (getFavoriteNextAction() != null) ?
                        getFavoriteNextAction().getCartProduct().getProductIdentifier() :
                        (getTopSellerNextAction() != null) ?
                                getTopSellerNextAction().getCartProduct().getProductIdentifier() : null;
    }

    /**
     * Get the rebuy ticket {@link CartProduct}.
     *
     * @return the cart product or null if no action was found.
     */
    public CartProduct getRebuyCartProduct() {
        if (getRebuyNextAction() != null) {
            return getRebuyNextAction().getCartProduct();
        }
        return null;
    }

    /**
     * Get the favorite ticket {@link CartProduct}, provided a rebuy action is present.
     *
     * @return the cart product or null if no action was found.
     */
    public CartProduct getFavoriteCartProduct() {
        // A favorite action alone is not enough: without a rebuy action this returns null even if
        // a favorite action exists.
        if (getRebuyNextAction() != null) {
            final TicketAction action = getFavoriteNextAction();
            return (action != null) ? action.getCartProduct() : null;
        }
        return null;
    }

    public boolean hasActivation() {
        // True only when an activation exists and reports a return trip; a bare activation object
        // is not enough.
        return activation != null && activation.hasReturnTrip();
    }

    public Activation getActivation() {
        return activation;
    }

    public void setActivation(Activation activation) {
        this.activation = activation;
    }

    /**
     * A return trip is activated if both begin and end are filled with values.
     *
     * @see #isReturnTripActivated()
     */
    public Date getReturnTripValidityBegin() {
        return return_trip_validity_begin;
    }

    /**
     * Sets the begin of the return trip validity and resets the cached ticket state.
     *
     * @param return_trip_validity_begin begin of the return trip validity.
     * @see #setReturnTripValidityEnd(Date)
     */
    public void setReturnTripValidityBegin(final Date return_trip_validity_begin) {
        this.return_trip_validity_begin = return_trip_validity_begin;
        invalidateTicketState();
    }

    /**
     * A return trip is activated if both begin and end are filled with values.
     *
     * @see #isReturnTripActivated()
     */
    public Date getReturnTripValidityEnd() {
        return return_trip_validity_end;
    }

    /**
     * Sets the end of the return trip validity and resets the cached ticket state.
     *
     * @param return_trip_validity_end end of the return trip validity.
     * @see #setReturnTripValidityBegin(Date)
     */
    public void setReturnTripValidityEnd(final Date return_trip_validity_end) {
        this.return_trip_validity_end = return_trip_validity_end;
        invalidateTicketState();
    }

    /**
     * Return trip validity is activated.
     *
     * @return true if activated, otherwise false
     */
    public boolean isReturnTripActivated() {
        return return_trip_validity_begin != null && return_trip_validity_end != null;
    }

    public boolean isReturnTripPending(final long time) {
        // Because getDisplayValidEnd returns -1 when unset, this can only be true when a display
        // end exists. For example, validity end 1000 and display end 5000 make time 3000 pending
        // if no return trip has been activated.
        return !this.isReturnTripActivated() && time > this.getValidityEnd() && time < this.getDisplayValidEnd();
    }

    public boolean isReturnTripValid(final Date currentDate) {
        // Checks only the return trip end, strictly, and not its begin.
        return isReturnTripActivated() && currentDate.before(getReturnTripValidityEnd());
    }

    private void invalidateTicketState() {
        // Clearing the field makes the next getTicketState call rebuild the state.
        mTicketState = null;
    }

    public TicketState getTicketState(Context context, int notifyOnExpiredWarnTime) {
        // Uses the network-based current date rather than the device clock.
        return getTicketState(
                context,
                MainComponentLocator.getMainComponent(context).getNetworkTimeUtils().getCurrentDate(),
                notifyOnExpiredWarnTime
        );
    }

    public TicketState getTicketState(
            final Context context,
            final Date currentDate,
            final int notifyOnExpiredWarnTime
    ) {
        // The state is rebuilt when none is cached or when the cached one has an end that
        // currentDate has passed. For example, a state ending at 12:00 is reused at 11:59 and
        // rebuilt at 12:01. Date setters do not clear the cache.
        if (mTicketState == null || (mTicketState.hasEnd() && currentDate.after(mTicketState.getEnd()))) {
            mTicketState = TicketStateFactory.getCurrentState(
                    context,
                    currentDate,
                    this,
                    notifyOnExpiredWarnTime
            );
        }

        return mTicketState;
    }

    public Date getMaxReturnTripValidityEnd() {
        // Precondition: activation is non-null and has a return trip; check hasActivation first.
        return activation.getReturnTrip().getMaxValidityEnd();
    }

    public Map<String, String> getTemplatePlaceholderSubstitutions() {
        return templatePlaceholderSubstitutions;
    }

    public void setTemplatePlaceholderSubstitutions(Map<String, String> templatePlaceholderSubstitutions) {
        this.templatePlaceholderSubstitutions = templatePlaceholderSubstitutions;
    }

    /**
     * Map the new {@link TicketMetaDto} DTO to the old {@link BaseTicketMeta} class.
     *
     * @param ticketMetaDto dto to map
     * @return the mapped old ticket model
     */
    public static BaseTicketMeta fromDto(TicketMetaDto ticketMetaDto, Instant now) {
        // meta_id and backend_key are not set here and the transient flags stay false, so set the
        // backend key before the first getMetaId call, which caches the id. Every date goes
        // through LegacyDateUtils.toDate with the same now.
        final BaseTicketMeta target = new BaseTicketMeta();
        target.purchase_id = ticketMetaDto.getPurchaseId();
        target.title = ticketMetaDto.getTitle();
        target.description = ticketMetaDto.getDescription();
        target.anonymous = ticketMetaDto.getAnonymous();
        target.customer_code = ticketMetaDto.getCustomerCode();
        target.validity_begin = LegacyDateUtils.toDate(ticketMetaDto.getValidityBegin(), now);
        target.validity_end = LegacyDateUtils.toDate(ticketMetaDto.getValidityEnd(), now);
        target.display_valid_end = LegacyDateUtils.toDate(ticketMetaDto.getDisplayValidEnd(), now);
        target.display_ticket_template_end =
                LegacyDateUtils.toDate(ticketMetaDto.getDisplayTicketTemplateEnd(), now);
        target.valid_datetime_string = ticketMetaDto.getValidDateTime();
        target.purchase_datetime = LegacyDateUtils.toDate(ticketMetaDto.getPurchaseDateTime(), now);
        target.distribution_method = ticketMetaDto.getDistributionMethod();
        // Actions are converted one by one in DTO order, which keeps the first-match rules of the
        // action lookups.
        target.ticketActions = ticketMetaDto.getTicketActions().stream()
                .map(TicketAction::fromDto)
                .collect(Collectors.toList());
        target.price = ticketMetaDto.getPrice();
        target.vat = ticketMetaDto.getVat();
        target.currency = ticketMetaDto.getCurrency();
        target.device_identifier = ticketMetaDto.getDeviceIdentifier();
        // The activation is mapped only when the DTO has one; otherwise it stays null, so
        // hasActivation is false.
        target.activation = ticketMetaDto.getActivation() == null
                ? null
                : Activation.fromDto(ticketMetaDto.getActivation(), now);
        target.return_trip_validity_begin =
                LegacyDateUtils.toDate(ticketMetaDto.getReturnTripValidityBegin(), now);
        target.return_trip_validity_end =
                LegacyDateUtils.toDate(ticketMetaDto.getReturnTripValidityEnd(), now);
        target.ticket_security_enabled = ticketMetaDto.getTicketSecurityEnabled();
        target.ticket_security_fallback = ticketMetaDto.getTicketSecurityFallback();
        return target;
    }

}
