/*
 * Describes a payment fee: a total price, an optional hint text, a quick checkout value and the
 * layout blocks shown with it. Any field may be null, so callers test the matching has* method
 * before using a getter. writeToParcel writes the fields in a fixed order and the parcel
 * constructor reads them back in the same order. A new field must therefore be added at the same
 * position on both sides.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.modelutils.BlockUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Fee implements Parcelable {

    private BigDecimal total_price;
    private String hint_text;
    private String quick_checkout;
    private List<BaseLayoutBlock> layout_blocks;

    /**
     * Package-private no-argument constructor that leaves every field null.
     */
    Fee() { }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public void setTotalPrice(BigDecimal total_price) {
        this.total_price = total_price;
    }

    public boolean hasTotalPrice() {
        return total_price != null;
    }

    public String getHintText() {
        return hint_text;
    }

    public void setHintText(String hint_text) {
        this.hint_text = hint_text;
    }

    public boolean hasHintText() {
        return hint_text != null && TextUtils.isGraphic(hint_text);
    }

    public String getQuickCheckout() {
        return quick_checkout;
    }

    public void setQuickCheckout(String quick_checkout) {
        this.quick_checkout = quick_checkout;
    }

    public boolean hasQuickCheckout() {
        return quick_checkout != null && TextUtils.isGraphic(quick_checkout);
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    /**
     * With changeableOnly false, the stored list itself is returned. Otherwise the filtering is
     * delegated to BlockUtils.getChangeableFieldsOnly, with its second argument set to false.
     */
    public List<BaseLayoutBlock> getLayoutBlocks(boolean changeableOnly) {
        if (!changeableOnly) {
            return layout_blocks;
        }
        return BlockUtils.getChangeableFieldsOnly(layout_blocks, false);
    }

    public boolean hasLayoutBlocks() {
        return !ListUtils.isLayoutBlockListEmpty(layout_blocks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue handles the BigDecimal as a serializable value, null included, so this field
        // needs no presence flag.
        dest.writeValue(total_price);
        dest.writeString(hint_text);
        dest.writeString(quick_checkout);
        // A marker byte records whether the list exists, so a null list comes back as null and an
        // empty list comes back as an empty list.
        if (layout_blocks == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(layout_blocks);
        }
    }

    protected Fee(Parcel in) {
        total_price = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        hint_text = in.readString();
        quick_checkout = in.readString();
        if (in.readByte() == 0x01) {
            layout_blocks = new ArrayList<>();
            in.readList(layout_blocks, BaseLayoutBlock.class.getClassLoader());
        } else {
            layout_blocks = null;
        }
    }

    public static final Parcelable.Creator<Fee> CREATOR = new Parcelable.Creator<Fee>() {
        @Override
        public Fee createFromParcel(Parcel in) {
            return new Fee(in);
        }

        @Override
        public Fee[] newArray(int size) {
            return new Fee[size];
        }
    };
}
