/*
 * Holds an ordered list of layout blocks and parcels it by hand. writeToParcel writes the count
 * and then each block's data, and the Parcel constructor reads the count and rebuilds that many
 * blocks with BaseLayoutBlock.CREATOR.
 */
package de.rendavia.mticket.model.linkexternal;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class ExternalEntitlementFieldsResponse implements Parcelable{
    private List<BaseLayoutBlock> layout_blocks;

    public ExternalEntitlementFieldsResponse(List<BaseLayoutBlock> blocks){
        // Copies the given blocks into a fresh list, so later changes to the caller's list don't
        // reach this one; a null argument gives an empty list.
        layout_blocks = new ArrayList<>();
        if (blocks != null) {
            layout_blocks.addAll(blocks);
        }
    }

    public ExternalEntitlementFieldsResponse() {
        // The cast selects the List constructor; a bare null would also match the Parcel
        // constructor.
        this((List<BaseLayoutBlock>) null);
    }

    ExternalEntitlementFieldsResponse(Parcel in) {
        int count = in.readInt();
        layout_blocks = new ArrayList<>();
        // Each createFromParcel call must consume exactly one block's data, or every later block
        // is read from the wrong position.
        for (int i=0; i < count; i++) {
            layout_blocks.add(BaseLayoutBlock.CREATOR.createFromParcel(in));
        }
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        // Returns the internal list itself, so changes made by the caller change this response.
        return this.layout_blocks;
    }

    public static final Creator<ExternalEntitlementFieldsResponse> CREATOR = new Creator<ExternalEntitlementFieldsResponse>() {
        @Override
        public ExternalEntitlementFieldsResponse createFromParcel(Parcel in) {
            return new ExternalEntitlementFieldsResponse(in);
        }

        @Override
        public ExternalEntitlementFieldsResponse[] newArray(int size) {
            return new ExternalEntitlementFieldsResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.layout_blocks.size());
        // Blocks are written back to back with no marker, so the reader relies only on the leading
        // count.
        for(BaseLayoutBlock layoutBlock: this.layout_blocks) {
            layoutBlock.writeToParcel(dest, flags);
        }
    }
}
