/*
 * Holds a cart voucher and converts it to and from the server's DTOs and Android parcels. fromDto
 * and the public constructor turn a missing product list into an empty one, so toDto and
 * writeToParcel can walk the list without a null check. Writing and reading a parcel must keep the
 * same order: code, type, then the products.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.cartPrice.dto.VoucherDto;
import de.rendavia.mobileservice.cartPrice.dto.VoucherProductDto;

import java.util.ArrayList;
import java.util.List;

/**
 * A voucher in the cart: its code, its type and the products it can be redeemed for.
 */
public class Voucher implements Parcelable {
    private final String code;
    private final String type;
    private final List<VoucherProduct> products;

    public Voucher(String code, String type, List<VoucherProduct> products) {
        this.code = code;
        this.type = type;
        // The list is kept as passed, not copied; getProducts hands out this same list, so changes
        // made through it reach later toDto and parcel output.
        this.products = products == null ? new ArrayList<>() : products;
    }

    protected Voucher(Parcel in) {
        code = in.readString();
        type = in.readString();
        // Read with VoucherProduct.CREATOR, in the order writeToParcel writes.
        products = in.createTypedArrayList(VoucherProduct.CREATOR);
    }

    public static Voucher fromDto(VoucherDto dto) {
        final List<VoucherProduct> products = new ArrayList<>();
        if (dto.getProducts() != null) {
            // Each product DTO is mapped in order; a null product list in the DTO leaves the list
            // empty.
            for (VoucherProductDto product : dto.getProducts()) {
                products.add(VoucherProduct.fromDto(product));
            }
        }
        return new Voucher(dto.getCode(), dto.getType(), products);
    }

    public VoucherDto toDto() {
        final List<VoucherProductDto> productDtos = new ArrayList<>();
        for (VoucherProduct product : products) {
            productDtos.add(product.toDto());
        }
        return new VoucherDto(code, type, productDtos);
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public List<VoucherProduct> getProducts() {
        return products;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(type);
        dest.writeTypedList(products);
    }

    public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel in) {
            return new Voucher(in);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };
}
