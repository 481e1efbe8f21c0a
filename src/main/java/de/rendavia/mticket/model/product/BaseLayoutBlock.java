/*
 * Models one block of a product layout: an optional headline and hint text, a list of layout
 * fields and a product identifier. It converts to and from LayoutBlockDto, and field conversion is
 * delegated to BaseLayoutField. It also travels as a Parcel, and copy makes a separate instance by
 * writing this block to a Parcel and reading it back. Field lookups go through getFields, so they
 * see the list as ListUtils.safe returns it.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mobileservice.core.model.LayoutBlockDto;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BaseLayoutBlock extends BaseModel implements Parcelable {
    private String headline;
    private String hint_text;
    private List<BaseLayoutField> fields;
    private ProductIdentifier mProductIdentifier;

    /**
     * internal variable, not part of DTO
     */
    private transient int mtProductId;

    public BaseLayoutBlock() {
    }

    public ProductIdentifier getProductIdentifier() {
        // When no identifier is set, a new empty one is returned each time without being stored,
        // so changes made to it are lost.
        return mProductIdentifier == null ? new ProductIdentifier() : mProductIdentifier;
    }

    public void setProductIdentifier(ProductIdentifier productIdentifier) {
        this.mProductIdentifier = productIdentifier;
    }

    public boolean hasHeadline() {
        // TextUtils.isGraphic is true only if the text has at least one printable character, so ""
        // or "   " counts as no headline.
        return headline != null && TextUtils.isGraphic(headline);
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(final String headline) {
        this.headline = headline;
    }

    public void setHintText(String hint_text) {
        this.hint_text = hint_text;
    }

    public boolean hasHintText() {
        return hint_text != null && TextUtils.isGraphic(hint_text);
    }

    public String getHintText() {
        return hint_text;
    }

    public void setFields(final List<BaseLayoutField> fields) {
        this.fields = fields;
    }

    public List<BaseLayoutField> getFields() {
        return ListUtils.safe(this.fields);
    }

    /**
     * The name is the receiver of equals, so a null name throws NullPointerException; null entries
     * in the list are skipped, and the first match wins when names repeat.
     */
    public BaseLayoutField getFieldByName(final String name) {
        for (BaseLayoutField field : getFields()) {
            if (field != null && name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Package-private; builds a new list of the fields whose isSubProductField is true, keeping
     * their order.
     */
    List<BaseLayoutField> getFieldsWithSubProducts() {
        List<BaseLayoutField> fieldsWithSubproducts = new ArrayList<BaseLayoutField>();
        for (final BaseLayoutField field : getFields()) {
            if (field.isSubProductField()) {
                fieldsWithSubproducts.add(field);
            }
        }
        return fieldsWithSubproducts;
    }

    /**
     * Parcel style constructor
     */
    private BaseLayoutBlock(final Parcel in) {
        this.headline = in.readString();
        this.hint_text = in.readString();
        // Fields are read into a fresh ArrayList, so after unparceling the block always has a
        // list, even if it was empty before.
        final List<BaseLayoutField> fields = new ArrayList<>();
        in.readList(fields, BaseLayoutField.class.getClassLoader());
        setFields(fields);
        // readValue here pairs with writeValue in writeToParcel; it carries its own type tag,
        // which also allows a null identifier.
        this.mProductIdentifier = (ProductIdentifier) in.readValue(ProductIdentifier.class.getClassLoader());
        mtProductId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.headline);
        dest.writeString(this.hint_text);
        dest.writeList(this.fields);
        dest.writeValue(this.mProductIdentifier);
        dest.writeInt(this.mtProductId);
    }

    public static final Creator<BaseLayoutBlock> CREATOR = new Creator<BaseLayoutBlock>() {

        @Override
        public BaseLayoutBlock createFromParcel(final Parcel source) {
            return new BaseLayoutBlock(source);
        }

        @Override
        public BaseLayoutBlock[] newArray(final int size) {
            return new BaseLayoutBlock[size];
        }
    };

    /**
     * Only headline, hint text and fields come from the DTO; the product identifier and
     * mtProductId stay unset. Null DTO fields turn into an empty list.
     */
    public static BaseLayoutBlock fromDto(final LayoutBlockDto layoutBlockDto) {
        final BaseLayoutBlock baseLayoutBlock = new BaseLayoutBlock();
        baseLayoutBlock.setHeadline(layoutBlockDto.getHeadline());
        baseLayoutBlock.setHintText(layoutBlockDto.getHintText());
        baseLayoutBlock.setFields(layoutBlockDto.getFields() != null
                ? layoutBlockDto.getFields().stream()
                    .map(BaseLayoutField::fromDto).collect(Collectors.toList())
                : Collections.emptyList());
        return baseLayoutBlock;
    }

    public LayoutBlockDto toDto() {
        // The DTO is built from headline, hint text and converted fields only, so the product
        // identifier and mtProductId are not part of it.
        return new LayoutBlockDto(headline, hint_text, getFields().stream().map(BaseLayoutField::toDto).collect(Collectors.toList()));
    }

    public BaseLayoutBlock copy() {
        // The Parcel comes from Android's pool and is given back with recycle once
        // ParcelUtils.copy has built the new instance.
        final Parcel parcel = Parcel.obtain();
        final BaseLayoutBlock copy = ParcelUtils.copy(parcel, this, getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }
}
