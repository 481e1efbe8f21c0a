/*
 * Holds a Product together with three strings, which it returns as the TMS reference, path and
 * service through the RenteRoMobileShopRelationData getters. All four fields are final and set
 * only in the constructors. As a Parcelable it can be passed between Android components, with
 * writeToParcel and the Parcel constructor handling the same four fields in the same order.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.Product;

public class RenteRoMobileShopRelationProduct implements Parcelable, RenteRoMobileShopRelationData {
    public static final Creator<RenteRoMobileShopRelationProduct> CREATOR = new Creator<RenteRoMobileShopRelationProduct>() {
        @Override
        public final RenteRoMobileShopRelationProduct createFromParcel(Parcel in) {
            return new RenteRoMobileShopRelationProduct(in);
        }

        @Override
        public final RenteRoMobileShopRelationProduct[] newArray(int size) {
            return new RenteRoMobileShopRelationProduct[size];
        }
    };

    private final Product mRelationProduct;

    private final String mRelationRef;

    private final String mRelationPath;

    private final String mRelationService;

    public RenteRoMobileShopRelationProduct(final Product relationProduct, final String relationRef,
                                            final String relationPath, final String relationService) {
        this.mRelationProduct = relationProduct;
        this.mRelationRef = relationRef;
        this.mRelationPath = relationPath;
        this.mRelationService = relationService;
    }

    public Product getRelationProduct() {
        return mRelationProduct;
    }

    @Override
    public String getTMSReference() {
        return mRelationRef;
    }

    @Override
    public String getTMSPath() {
        return mRelationPath;
    }

    @Override
    public String getTMSService() {
        return mRelationService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also accepts a null product. The matching read below uses Product's
        // class loader to rebuild it.
        dest.writeParcelable(mRelationProduct, flags);
        dest.writeString(mRelationRef);
        dest.writeString(mRelationPath);
        dest.writeString(mRelationService);
    }

    /**
     * Reads must follow the exact order of writeToParcel: product, reference, path, service.
     * Reordering either side would put strings into the wrong fields.
     */
    protected RenteRoMobileShopRelationProduct(Parcel in) {
        this.mRelationProduct = in.readParcelable(Product.class.getClassLoader());
        this.mRelationRef = in.readString();
        this.mRelationPath = in.readString();
        this.mRelationService = in.readString();
    }
}
