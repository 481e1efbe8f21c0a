package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.Collections;
import java.util.List;

/**
 * The TConnect clients the customer has authorized, as layout blocks.
 */
public class TConnectListResponseBody {

    private List<BaseLayoutBlock> layout_blocks;

    /**
     * Never null: a response without blocks gives an empty list.
     */
    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks == null ? Collections.emptyList() : layout_blocks;
    }
}
