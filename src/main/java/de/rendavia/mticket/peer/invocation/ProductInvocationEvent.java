/*
 * Marks an invocation as product-related and, when asked for shortened arguments, reduces them to
 * the product identifier. Events are always stamped with the current time, and any exception is
 * flattened to text by the base constructor. Parcelling reuses the base layout unchanged, so only
 * the CREATOR used when reading decides that a ProductInvocationEvent comes back.
 */
package de.rendavia.mticket.peer.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ProductInvocationEvent extends InvocationEvent {

    public ProductInvocationEvent(Kind kind, String method, JsonElement args, Result result, Throwable exception) {
        super(System.currentTimeMillis(), kind, method, args, result, exception);
    }

    @Override
    public Type getType() {
        return Type.TYPE_PRODUCT;
    }

    /**
     * With shorten true and args such as {"productData":{"productIdentifier":"abc"}}, this returns
     * "Product: abc". If any step of that path is missing or not the expected JSON type, it falls
     * back to the base text. appendFullInfo passes its pretty flag here, so pretty output shows
     * the product line whenever one is found.
     */
    @Override
    public CharSequence formatArgs(boolean shorten) {
        if (shorten) {
            JsonElement args = getArgs();
            if (args != null && args.isJsonObject()) {
                JsonObject argsObj = args.getAsJsonObject();
                JsonElement prodData = argsObj.get("productData");
                if (prodData != null && prodData.isJsonObject()) {
                    JsonElement prodId = prodData.getAsJsonObject().get("productIdentifier");
                    if (prodId != null && prodId.isJsonPrimitive()) {
                        return "Product: " + prodId.getAsString();
                    }
                }
            }
        }
        return super.formatArgs(shorten);
    }

    public ProductInvocationEvent(Parcel p) {
        super(p);
    }

    /**
     * No extra fields are written, so the parcel layout is identical to the base class.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds events through the Parcel constructor, which reads the base layout.
     */
    public static final Parcelable.Creator<ProductInvocationEvent> CREATOR = new Parcelable.Creator<ProductInvocationEvent>() {
        @Override
        public ProductInvocationEvent createFromParcel(Parcel p) {
            return new ProductInvocationEvent(p);
        }

        @Override
        public ProductInvocationEvent[] newArray(int size) {
            return new ProductInvocationEvent[size];
        }
    };
}
