/*
 * Names one layout field by product identifier, request block and field name, in the form
 * FieldHandler.findField expects. Being Parcelable, it can travel inside an Intent or Bundle.
 * Equality and hash code use all three parts, and any of them may be null.
 */
package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.product.ProductIdentifier;

public class FieldIdentifier implements LayoutFieldIdentification, Parcelable
{
    private final static String TAG = "FieldIdentifier";

    private final String mRequestBlock;
    private final String mFieldName;

    private ProductIdentifier mProductIdentifier;

    /**
     * Takes the product identifier from the model of the field's block, and the request block and
     * name from the field's own model. The block and both models must therefore be non-null.
     */
    public FieldIdentifier(LayoutFieldManager layoutFieldManager)
    {
        this(layoutFieldManager.getBlock().getModel().getProductIdentifier(),
                layoutFieldManager.getModel().getRequestBlock(), layoutFieldManager.getModel().getName());
    }

    public FieldIdentifier(ProductIdentifier productIdentifier, String requestBlock, String fieldName)
    {
        mProductIdentifier = productIdentifier;
        mRequestBlock = requestBlock;
        mFieldName = fieldName;
    }

    @Override
    public ProductIdentifier getProductIdentifier()
    {
        return mProductIdentifier;
    }

    @Override
    public String getRequestBlock()
    {
        return mRequestBlock;
    }

    @Override
    public String getFieldName()
    {
        return mFieldName;
    }

    @Override
    public String toString()
    {
        return "FieldIdentifier" + "{" + "productIdentifier=" + mProductIdentifier + " block=" + mRequestBlock +
                " field=" + mFieldName + "}";
    }

    /**
     * Matches only other FieldIdentifier instances, not other LayoutFieldIdentification types.
     * Parts that are null on both sides count as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof FieldIdentifier))
        {
            return false;
        }

        FieldIdentifier that = (FieldIdentifier) o;

        if (mProductIdentifier != null ? !mProductIdentifier.equals(that.mProductIdentifier) :
                that.mProductIdentifier != null)
        {
            return false;
        }
        if (mRequestBlock != null ? !mRequestBlock.equals(that.mRequestBlock) : that.mRequestBlock != null)
        {
            return false;
        }
        return mFieldName != null ? mFieldName.equals(that.mFieldName) : that.mFieldName == null;

    }

    @Override
    public int hashCode()
    {
        // Combines the same three parts as equals, with null as 0, so objects that are equal have
        // equal hashes.
        int result = mProductIdentifier != null ? mProductIdentifier.hashCode() : 0;
        result = 31 * result + (mRequestBlock != null ? mRequestBlock.hashCode() : 0);
        result = 31 * result + (mFieldName != null ? mFieldName.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of product identifier, block and name must match the read order in the
        // Parcel constructor.
        dest.writeParcelable(this.mProductIdentifier, flags);
        dest.writeString(mRequestBlock);
        dest.writeString(mFieldName);
    }

    public FieldIdentifier(Parcel in)
    {
        // ProductIdentifier's class loader is passed so the nested Parcelable can be rebuilt.
        this.mProductIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        this.mRequestBlock = in.readString();
        this.mFieldName = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FieldIdentifier> CREATOR = new Parcelable.Creator<FieldIdentifier>()
    {
        @Override
        public FieldIdentifier createFromParcel(Parcel source)
        {
            return new FieldIdentifier(source);
        }

        @Override
        public FieldIdentifier[] newArray(int size)
        {
            return new FieldIdentifier[size];
        }
    };
}
