/*
 * A cart-level summary holding display layout blocks and validation errors. It maps to and from
 * CartSummaryDto and is parcelled as two lists, layout blocks first and then errors.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.cartPrice.dto.CartSummaryDto;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CartSummary implements Parcelable {

    private List<BaseLayoutBlock> layout_blocks;
    /**
     * Starts as an immutable empty list, so entries can only be added after setErrors or fromDto
     * replaces it.
     */
    private List<ValidationError> errors = Collections.emptyList();

    public CartSummary() {
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    /**
     * Each block is duplicated through its copy method, so changes to the result leave the stored
     * blocks alone; layout_blocks must be non-null.
     */
    public List<BaseLayoutBlock> getLayoutBlocksCopied() {
        List<BaseLayoutBlock> copiedList = new ArrayList<>();
        for (BaseLayoutBlock baseLayoutBlock: layout_blocks) {
            copiedList.add(baseLayoutBlock.copy());
        }
        return copiedList;
    }

    public void setLayoutBlocks(final List<BaseLayoutBlock> layout_blocks) {
        this.layout_blocks = layout_blocks;
    }

    public boolean hasLayoutBlocks() {
        return layout_blocks != null && layout_blocks.size() > 0;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(final List<ValidationError> errors) {
        this.errors = errors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected CartSummary(final Parcel source) {
        // Reads in the order writeToParcel writes. requireNonNull throws a NullPointerException
        // when the errors list comes back null.
        layout_blocks = ParcelUtils.readArrayList(source, BaseLayoutBlock.class.getClassLoader());
        errors = Objects.requireNonNull(ParcelUtils.readArrayList(source, ValidationError.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelUtils.writeCollection(dest, layout_blocks, flags);
        ParcelUtils.writeCollection(dest, errors, flags);
    }

    /**
     * Map {@link CartSummary} app-model to {@link CartSummaryDto} dto-model, that can be
     * serialized using kotlinx serialization library
     */
    public CartSummaryDto toDto() {
        // Both lists must be non-null, otherwise the stream calls throw a NullPointerException.
        return new CartSummaryDto(
                this.layout_blocks.stream()
                        .map(BaseLayoutBlock::toDto)
                        .collect(Collectors.toList()),
                this.errors.stream()
                        .map(ValidationError::toDto)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Map {@link CartSummaryDto} dto-model to app-model
     */
    public static CartSummary fromDto(CartSummaryDto dto) {
        CartSummary cartSummary = new CartSummary();
        // Both lists of the DTO are used directly, so it must supply non-null lists.
        cartSummary.layout_blocks = dto.getLayoutBlocks().stream()
                .map(BaseLayoutBlock::fromDto)
                .collect(Collectors.toList());
        cartSummary.errors = dto.getErrors().stream()
                .map(ValidationError::fromDto)
                .collect(Collectors.toList());

        return cartSummary;
    }

    public static final Creator<CartSummary> CREATOR = new Creator<CartSummary>() {
        @Override
        public CartSummary createFromParcel(Parcel source) {
            return new CartSummary(source);
        }

        @Override
        public CartSummary[] newArray(int size) {
            return new CartSummary[size];
        }
    };
}
