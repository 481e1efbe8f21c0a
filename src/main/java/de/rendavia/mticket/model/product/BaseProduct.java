/*
 * Holds one sale product's descriptive data (names, descriptions, sale window, layout blocks,
 * hints, price and flags) and carries part of it across an Android Parcel. Layout blocks are
 * stamped with this product's identifier the first time getLayoutBlocks runs after the list is
 * set, and the helper lookups all read blocks through that method. isExternalProduct and
 * isProductInSaleDateRange derive decisions from the identifier, the process-change map, the
 * external id and the two sale dates. Only the identifier, names, descriptions, sale dates, layout
 * blocks, anonymous and next_action travel through the Parcel; every other field comes back with
 * its initializer or Java default.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mobileservice.core.model.ContentDto;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Implements the identification and presentation interfaces directly, so callers can treat a
 * product and a relation product through the same getters.
 */
public class BaseProduct extends BaseModel implements StandardProductIdentification, PresentableProduct, Parcelable {

    private ProductIdentifier identifier;
    private String ticket_name;
    private String ticket_matching_name;
    private String ticket_description;
    private String ticket_description_html;
    private Date sale_date_from;
    private Date sale_date_to;
    private List<BaseLayoutBlock> layout_blocks;
    /**
     * Starts as an empty map rather than null, and the field initializer also runs for the Parcel
     * constructor, so a parcelled copy has an empty map here.
     */
    private HashMap<String, String> process_change_relation = new HashMap<>();
    private boolean anonymous;
    private String divergent_price_hint;
    private String instantly_validity_hint;
    private boolean purchasable_via_timetable;
    private String external_id;
    private boolean storable_as_favorite;
    private boolean is_unsaleable;
    private boolean needs_authentication;
    private int semester_type = 0;
    private BigDecimal starting_price;
    private String currency;
    private NextAction next_action;

    private boolean ticket_security_enabled;
    private boolean ticket_security_fallback;

    public BaseProduct() {
        ticket_security_enabled = false;
        ticket_security_fallback = false;
    }

    /**
     * Must read in exactly the order writeToParcel writes: identifier, four strings, two dates,
     * blocks, anonymous, next_action; any reordering on one side shifts every later value.
     */
    protected BaseProduct(Parcel in) {
        identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        ticket_name = in.readString();
        ticket_matching_name = in.readString();
        ticket_description = in.readString();
        ticket_description_html = in.readString();
        long tmpSale_date_from = in.readLong();
        // writeToParcel stores -1 for a missing date, so -1 is turned back into null here.
        sale_date_from = tmpSale_date_from != -1 ? new Date(tmpSale_date_from) : null;
        long tmpSale_date_to = in.readLong();
        sale_date_to = tmpSale_date_to != -1 ? new Date(tmpSale_date_to) : null;
        layout_blocks = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        // Booleans travel as a single byte, 1 for true and 0 for false.
        anonymous = in.readByte() != 0;
        next_action = in.readParcelable(NextAction.class.getClassLoader());
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return identifier;
    }

    public void setProductIdentifier(ProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getTicketName() {
        return ticket_name;
    }

    public void setTicketName(String ticket_name) {
        this.ticket_name = ticket_name;
    }

    @Override
    public String getTicketMatchingName() {
        return ticket_matching_name;
    }

    public void setTicketMatchingName(String ticket_matching_name) {
        this.ticket_matching_name = ticket_matching_name;
    }

    public String getTicketDescription() {
        return ticket_description;
    }

    public void setTicketDescription(String ticket_description) {
        this.ticket_description = ticket_description;
    }

    public String getTicketDescriptionHtml() {
        return ticket_description_html;
    }

    public void setTicketDescriptionHtml(String ticket_description_html) {
        this.ticket_description_html = ticket_description_html;
    }

    public Date getSaleDateFrom() {
        return sale_date_from;
    }

    public void setSaleDateFrom(Date sale_date_from) {
        this.sale_date_from = sale_date_from;
    }

    public Date getSaleDateTo() {
        return sale_date_to;
    }

    public void setSaleDateTo(Date sale_date_to) {
        this.sale_date_to = sale_date_to;
    }

    @Override
    public List<BaseLayoutBlock> getLayoutBlocks() {
        // Binding runs lazily on the first read so blocks get the identifier even when the list
        // was filled by a deserializer that bypassed setLayoutBlocks.
        if (!mtBlocksBound) {
            bindBlocks();
        }
        // A null list yields a new empty list each call, so anything added to that result is not
        // kept by the product.
        return layout_blocks == null ? new ArrayList<>() : layout_blocks;
    }

    public void setLayoutBlocks(List<BaseLayoutBlock> layout_blocks) {
        // Clearing the flag makes the next getLayoutBlocks stamp the new blocks;
        // setProductIdentifier does not clear it, so blocks already bound keep the earlier
        // identifier until the list is set again.
        mtBlocksBound = false;
        this.layout_blocks = layout_blocks;
    }

    /**
     * Transient, so it is not written by Java serialization or by Gson's default settings; a
     * deserialized product therefore starts unbound and rebinds on first read.
     */
    private transient boolean mtBlocksBound = false;

    private void bindBlocks() {
        // The flag is set before the null check, so a null list also counts as bound and is not
        // re-checked until setLayoutBlocks resets the flag.
        mtBlocksBound = true;
        if (layout_blocks == null) {
            return;
        }
        for (BaseLayoutBlock block : layout_blocks) {
            block.setProductIdentifier(identifier);
        }
    }

    public HashMap<String, String> getProcessChangeRelation() {
        return process_change_relation;
    }

    public void setProcessChangeRelation(HashMap<String, String> process_change_relation) {
        this.process_change_relation = process_change_relation;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isUnsaleable() {
        return is_unsaleable;
    }

    public void setUnsaleable(boolean is_unsaleable) {
        this.is_unsaleable = is_unsaleable;
    }

    public boolean hasInstantlyValidityHint() {
        // TextUtils.isGraphic needs at least one printable non-whitespace character, so a hint of
        // only spaces, such as "   ", counts as absent.
        return instantly_validity_hint != null && TextUtils.isGraphic(instantly_validity_hint);
    }

    public String getInstantlyValidityHint() {
        return instantly_validity_hint;
    }

    public void setInstantlyValidityHint(String instantly_validity_hint) {
        this.instantly_validity_hint = instantly_validity_hint;
    }

    public boolean hasDivergentPriceHint() {
        // Same rule as the validity hint: null, empty or whitespace-only text reports no hint.
        return divergent_price_hint != null && TextUtils.isGraphic(divergent_price_hint);
    }

    public String getDivergentPriceHint() {
        return divergent_price_hint;
    }

    public void setDivergentPriceHint(String divergent_price_hint) {
        this.divergent_price_hint = divergent_price_hint;
    }

    public boolean isPurchasableViaTimetable() {
        return purchasable_via_timetable;
    }

    public void setPurchasableViaTimetable(boolean purchasable_via_timetable) {
        this.purchasable_via_timetable = purchasable_via_timetable;
    }

    public void setExternalId(String external_id) {
        this.external_id = external_id;
    }

    public String getExternalId() {
        return this.external_id;
    }

    /**
     * Checks in order: a null identifier always gives false, even with an external id set;
     * otherwise the identifier's own external test, then a non-empty process-change map, then a
     * non-empty external id each make it true. Example: identifier not external, empty map,
     * external_id "X" gives true.
     */
    public boolean isExternalProduct() {
        boolean isExternalProduct = false;
        if (identifier == null) {
            isExternalProduct = false;
        } else if (identifier.isExternalProduct()) {
            isExternalProduct = true;
        } else if (process_change_relation != null && !process_change_relation.isEmpty()) {
            isExternalProduct = true;
        } else if (external_id != null && !external_id.isEmpty()) {
            isExternalProduct = true;
        }

        return isExternalProduct;
    }

    public boolean isStorableAsFavorite() {
        return storable_as_favorite;
    }

    public void setStorableAsFavorite(boolean storable_as_favorite) {
        this.storable_as_favorite = storable_as_favorite;
    }

    public boolean needsAuthentication() {
        return needs_authentication;
    }

    public void setNeedsAuthentication(boolean needs_authentication) {
        this.needs_authentication = needs_authentication;
    }

    public int getSemesterType() {
        return semester_type;
    }

    public void setSemesterType(int semester_type) {
        this.semester_type = semester_type;
    }

    public BigDecimal getStartingPrice() {
        return starting_price;
    }

    public String getStartingPriceString() {
        // BigDecimal.toString keeps the scale, so a price set from "12.50" comes back as "12.50",
        // not "12.5".
        return starting_price == null ? null : starting_price.toString();
    }

    public void setStartingPriceString(String starting_price) {
        // new BigDecimal throws NumberFormatException for text that is not a decimal number, such
        // as "12,50"; null clears the price.
        this.starting_price = starting_price == null ? null : new BigDecimal(starting_price);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Collects matching fields from all blocks in block order; the result is a new list, empty
     * when no block has sub-product fields.
     */
    public List<BaseLayoutField> getSubProductFields() {
        List<BaseLayoutField> layoutFieldsWithSubProducts = new ArrayList<>();

        for (BaseLayoutBlock block : getLayoutBlocks()) {
            List<BaseLayoutField> layoutFields = block.getFieldsWithSubProducts();
            if (layoutFields.size() > 0) {
                layoutFieldsWithSubProducts.addAll(layoutFields);
            }
        }

        return layoutFieldsWithSubProducts;
    }

    /**
     * Returns the content of the first field named "validation_date" across all blocks in order,
     * or null when none exists; Objects.equals tolerates fields whose name is null.
     */
    public ContentDto getValidationDateContent() {
        for (BaseLayoutBlock block : getLayoutBlocks()) {
            for (BaseLayoutField layoutField : block.getFields()) {
                if (Objects.equals(layoutField.getName(), "validation_date")) {
                    return layoutField.getContent();
                }
            }
        }

        return null;
    }

    /**
     * First field named "zones" wins when several blocks carry one; the literal-first equals
     * avoids a NullPointerException on unnamed fields.
     */
    public BaseLayoutField getZoneLayoutField() {
        for (BaseLayoutBlock block : getLayoutBlocks()) {
            for (BaseLayoutField layoutField : block.getFields()) {
                if ("zones".equals(layoutField.getName())) {
                    return layoutField;
                }
            }
        }

        return null;
    }

    /**
     * Null when no zones field exists, so callers cannot tell a missing field from a field whose
     * content is null.
     */
    public ContentDto getZoneLayoutFieldContent() {
        BaseLayoutField layoutField = getZoneLayoutField();
        if (layoutField != null) {
            return layoutField.getContent();
        }

        return null;
    }

    public boolean isTicketSecurityEnabled() {
        return ticket_security_enabled;
    }

    public void setTicketSecurityEnabled(boolean ticket_security_enabled) {
        this.ticket_security_enabled = ticket_security_enabled;
    }

    public boolean isTicketSecurityFallback() {
        return ticket_security_fallback;
    }

    public void setTicketSecurityFallback(boolean ticketSecurityFallback) {
        this.ticket_security_fallback = ticketSecurityFallback;
    }

    /**
     * Parcel factory required by Parcelable; it delegates to the protected Parcel constructor so
     * reading stays in one place.
     */
    public static final Creator<BaseProduct> CREATOR = new Creator<BaseProduct>() {
        @Override
        public BaseProduct createFromParcel(Parcel in) {
            return new BaseProduct(in);
        }

        @Override
        public BaseProduct[] newArray(int size) {
            return new BaseProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor; adding a field means adding it at the same
        // position on both sides.
        dest.writeParcelable(identifier, flags);
        dest.writeString(ticket_name);
        dest.writeString(ticket_matching_name);
        dest.writeString(ticket_description);
        dest.writeString(ticket_description_html);
        // A null date is written as -1, which the reader maps back to null.
        dest.writeLong(sale_date_from != null ? sale_date_from.getTime() : -1);
        dest.writeLong(sale_date_to != null ? sale_date_to.getTime() : -1);
        ParcelUtils.writeCollection(dest, layout_blocks, flags);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeParcelable(next_action, flags);
    }

    /**
     * Both bounds are exclusive and a missing bound is open. Example with from=1000 and to=2000:
     * 1000 gives false, 1500 gives true, 2000 gives false; with only from=1000, 1001 gives true;
     * with neither date set, every instant gives true.
     */
    public boolean isProductInSaleDateRange(long timeUnixMillis) {

        final Date currentNetworkDate = new Date(timeUnixMillis);

        boolean isDateInSaleRange = false;

        // check if sale range from forward
        if (sale_date_from != null && sale_date_to == null) {
            if (currentNetworkDate.after(sale_date_from)) {
                isDateInSaleRange = true;
            }
        }

        // check if sale range until backward
        if (sale_date_from == null && sale_date_to != null) {
            if (currentNetworkDate.before(sale_date_to)) {
                isDateInSaleRange = true;
            }
        }

        if (sale_date_from != null && sale_date_to != null) {
            if (currentNetworkDate.after(sale_date_from) && currentNetworkDate.before(sale_date_to)) {
                isDateInSaleRange = true;
            }
        }

        // With no sale dates at all the product is always on sale, whatever instant is passed.
        if (sale_date_to == null && sale_date_from == null) {
            isDateInSaleRange = true;
        }

        return isDateInSaleRange;
    }

    @Override
    public String toString() {
        // The identifier is printed through its serialized JSON form; the process-change map,
        // starting price and currency are not included.
        return "BaseProduct{" +
                "anonymous=" + anonymous +
                ", sale_date_to=" + sale_date_to +
                ", sale_date_from=" + sale_date_from +
                ", ticket_description_html='" + ticket_description_html + '\'' +
                ", ticket_description='" + ticket_description + '\'' +
                ", ticket_matching_name='" + ticket_matching_name + '\'' +
                ", ticket_name='" + ticket_name + '\'' +
                ", identifier= " + (identifier == null ? "null" : identifier.getSerializedJsonString()) +
                ", semester_type=" + semester_type +
                ", is_unsaleable=" + is_unsaleable +
                ", instantly_validity_hint='" + instantly_validity_hint + '\'' +
                ", divergent_price_hint='" + divergent_price_hint + '\'' +
                ", purchasable_via_timetable=" + purchasable_via_timetable +
                ", external_id='" + external_id + '\'' +
                ", storable_as_favorite=" + storable_as_favorite +
                ", needs_authentication=" + needs_authentication +
                ", mtBlocksBound=" + mtBlocksBound +
                ", next_action=" + next_action +
                ", ticket_security_enabled=" + ticket_security_enabled +
                ", ticket_security_fallback=" + ticket_security_fallback +
                '}';
    }

    public NextAction getNextAction() {
        return next_action;
    }

    public void setNextAction(NextAction next_action) {
        this.next_action = next_action;
    }
}
