/*
 * Wraps the one product identifier a voucher applies to and converts it to and from DTOs and
 * parcels. The identifier may be null and stays null through fromDto, toDto and parcelling.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.cartPrice.dto.VoucherProductDto;
import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * A product a voucher can be redeemed for.
 */
public class VoucherProduct implements Parcelable {
    private final ProductIdentifier productIdentifier;

    public VoucherProduct(ProductIdentifier productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    protected VoucherProduct(Parcel in) {
        // readParcelable needs ProductIdentifier's class loader to find its CREATOR, and gives
        // null where writeToParcel wrote a null identifier.
        productIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
    }

    public static VoucherProduct fromDto(VoucherProductDto dto) {
        // A DTO without an identifier gives a product with a null identifier rather than failing.
        return new VoucherProduct(dto.getIdentifierDto() == null ? null : ProductIdentifier.fromDto(dto.getIdentifierDto()));
    }

    public VoucherProductDto toDto() {
        return new VoucherProductDto(productIdentifier == null ? null : productIdentifier.toDto());
    }

    public ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the class, so the read side has to use readParcelable to
        // match.
        dest.writeParcelable(productIdentifier, flags);
    }

    public static final Creator<VoucherProduct> CREATOR = new Creator<VoucherProduct>() {
        @Override
        public VoucherProduct createFromParcel(Parcel in) {
            return new VoucherProduct(in);
        }

        @Override
        public VoucherProduct[] newArray(int size) {
            return new VoucherProduct[size];
        }
    };
}
