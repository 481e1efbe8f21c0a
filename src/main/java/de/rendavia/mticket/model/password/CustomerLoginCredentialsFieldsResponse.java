/*
 * Carries the layout blocks that describe the login credential fields and passes them between
 * Android components as a Parcelable. The parcel holds a block count followed by each block's own
 * data. The parcel constructor reads them back in that order through BaseLayoutBlock.CREATOR, so
 * the writer and the reader must stay in step.
 */
package de.rendavia.mticket.model.password;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class CustomerLoginCredentialsFieldsResponse implements Parcelable {
    private List<BaseLayoutBlock> layout_blocks;

    /**
     * Copies the given list into a fresh ArrayList, so later changes to the caller's list are not
     * seen here, and a null argument gives an empty list instead of null.
     */
    public CustomerLoginCredentialsFieldsResponse(final List<BaseLayoutBlock> layout_blocks) {
        this.layout_blocks = new ArrayList<>();

        if (layout_blocks != null) {
            this.layout_blocks.addAll(layout_blocks);
        }
    }

    public CustomerLoginCredentialsFieldsResponse() {
        // The cast selects the list constructor, because a bare null would be ambiguous with the
        // Parcel constructor.
        this((List<BaseLayoutBlock>) null);
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first because the reader loops exactly that many times over
        // BaseLayoutBlock.CREATOR.
        dest.writeInt(layout_blocks.size());
        for (BaseLayoutBlock block : layout_blocks) {
            block.writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    CustomerLoginCredentialsFieldsResponse(Parcel parcel) {
        int layoutBlocksSize = parcel.readInt();

        this.layout_blocks = new ArrayList<>();
        for (int i = 0; i < layoutBlocksSize; i++) {
            layout_blocks.add(BaseLayoutBlock.CREATOR.createFromParcel(parcel));
        }
    }

    public static final Creator<CustomerLoginCredentialsFieldsResponse> CREATOR = new Creator<CustomerLoginCredentialsFieldsResponse>() {
        @Override
        public CustomerLoginCredentialsFieldsResponse createFromParcel(Parcel parcel) {
            return new CustomerLoginCredentialsFieldsResponse(parcel);
        }

        @Override
        public CustomerLoginCredentialsFieldsResponse[] newArray(int size) {
            return new CustomerLoginCredentialsFieldsResponse[size];
        }
    };
}
