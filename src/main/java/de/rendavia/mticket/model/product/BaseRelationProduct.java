/*
 * Wraps a BaseProduct together with its own layout blocks and validation errors. Identifier and
 * matching name delegate to the wrapped product and are null when there is none. The blocks are
 * stamped lazily with the wrapped product's identifier on the first getLayoutBlocks after they are
 * set. The Parcel carries product, blocks and errors in that order.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.price.ValidationError;

import java.util.List;

public class BaseRelationProduct extends BaseModel implements PresentableProduct, Parcelable {

    private BaseProduct product;
    private List<BaseLayoutBlock> layout_blocks;
    private List<ValidationError> errors;

    public BaseRelationProduct() {
    }

    protected BaseRelationProduct(Parcel in) {
        product = in.readParcelable(BaseProduct.class.getClassLoader());
        layout_blocks = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        if (product != null) {
            return product.getProductIdentifier();
        } else {
            return null;
        }
    }

    @Override
    public String getTicketMatchingName() {
        if (product != null) {
            return product.getTicketMatchingName();
        } else {
            return null;
        }
    }

    /**
     * Unlike BaseProduct this returns the stored list as is, so it can return null.
     */
    @Override
    public List<BaseLayoutBlock> getLayoutBlocks() {
        if (!mtBlocksBound) {
            bindBlocks();
        }
        return layout_blocks;
    }

    /**
     * Clearing the flag makes the next read restamp the new blocks; setProduct does not clear it,
     * so blocks bound while no product or an earlier product was set are not updated.
     */
    public void setLayoutBlocks(List<BaseLayoutBlock> layout_blocks) {
        mtBlocksBound = false;
        this.layout_blocks = layout_blocks;
    }

    /**
     * Transient, so it stays out of Java serialization and Gson's default output, and a
     * deserialized instance rebinds on first read.
     */
    private transient boolean mtBlocksBound = false;

    private void bindBlocks() {
        // A null list returns before the flag is set, so every later read checks again; with a
        // list but no product the flag is still set and no block is stamped.
        if (layout_blocks == null) {
            return;
        }
        mtBlocksBound = true;
        for (BaseLayoutBlock block : layout_blocks) {
            if (product != null) {
                block.setProductIdentifier(product.getProductIdentifier());
            }
        }
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    public BaseProduct getProduct() {
        return product;
    }

    public void setProduct(BaseProduct product) {
        this.product = product;
    }

    public static final Creator<BaseRelationProduct> CREATOR = new Creator<BaseRelationProduct>() {
        @Override
        public BaseRelationProduct createFromParcel(Parcel in) {
            return new BaseRelationProduct(in);
        }

        @Override
        public BaseRelationProduct[] newArray(int size) {
            return new BaseRelationProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: product, blocks, then errors.
        dest.writeParcelable(product, flags);
        ParcelUtils.writeCollection(dest, layout_blocks, flags);
        ParcelUtils.writeCollection(dest, errors, flags);
    }

}
