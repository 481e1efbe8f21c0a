/*
 * Binds one level of the category tree, a list of TreeNode, to RecyclerView rows, choosing a
 * category row, a product row or an empty row by the node's class. Each view holder's bind routes
 * its row click to the adapter's onClick. onClick forwards category clicks to
 * CategoryLevelUpdateCallback and product clicks to both callbacks. The reversed flag is set by
 * the owning screen and cleared on every click; it decides whether each bound row slides in from
 * the left or the right. Replacing the level through setCategoryTreeLevel rebinds every visible
 * row.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.ticket.security.SecurityLevel;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItemProduct;

import java.util.List;

public class ProductListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickCallback {

    private static final int PRODUCT_VIEW_TYPE = 0;
    private static final int CATEGORY_VIEW_TYPE = 1;
    private final ProductClickCallback mProductClickCallback;
    private final CategoryLevelUpdateCallback mCategoryLevelUpdateCallback;
    /**
     * Null until the first setCategoryTreeLevel call; until then getItemCount reports zero and no
     * row is bound.
     */
    private List<TreeNode> categoryTreeLevel;
    private boolean reversed = false;

    public ProductListRecyclerViewAdapter(ProductClickCallback productClickCallback, CategoryLevelUpdateCallback categoryLevelUpdateCallback) {
        mProductClickCallback = productClickCallback;
        mCategoryLevelUpdateCallback = categoryLevelUpdateCallback;
    }

    /**
     * Affects only rows bound after the call; rows already on screen keep their animation.
     */
    void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setCategoryTreeLevel(List<TreeNode> categoryTreeLevel) {
        this.categoryTreeLevel = categoryTreeLevel;
        // Every visible row is rebound, which also replays the slide-in animation on each of them.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Both real view types use the same list item widget; only the holder differs, and the
        // holder decides how the row is filled.
        if (viewType == PRODUCT_VIEW_TYPE) {
            EosUiListItemProduct productView = new EosUiListItemProduct(parent.getContext());
            productView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            return new ProductListRecyclerViewAdapter.ProductViewHolder(productView);
        } else if (viewType == CATEGORY_VIEW_TYPE) {
            EosUiListItemProduct categoryView = new EosUiListItemProduct(parent.getContext());
            categoryView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            return new ProductListRecyclerViewAdapter.CategoryViewHolder(categoryView);
        } else {
            // Any other type, which is -1 from getItemViewType, gets the empty layout and an
            // OtherViewHolder whose bind does nothing.
            View categoryView = layoutInflater.inflate(R.layout.eos_ms_empty_layout, parent, false);
            return new ProductListRecyclerViewAdapter.OtherViewHolder(categoryView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        TreeNode categoryTreeLevelItem = categoryTreeLevel.get(position);
        if (categoryTreeLevelItem instanceof CategoryTreeNode) {
            return CATEGORY_VIEW_TYPE;
        } else if (categoryTreeLevelItem instanceof ProductTreeNode) {
            return PRODUCT_VIEW_TYPE;
        } else {
            // Nodes that are neither categories nor products map to -1 and are shown as empty
            // rows.
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TreeNode categoryTreeLevelItem = categoryTreeLevel.get(position);

        if (holder instanceof ProductListViewHolderInterface) {
            ((ProductListViewHolderInterface) holder).bind(this, categoryTreeLevelItem);
        }
        // Every bind restarts the slide animation, including rebinds of recycled rows while
        // scrolling.
        setAnimation(holder.itemView);

        // Hides the divider on the last row and shows it on the others. The else branch matters
        // because a recycled view may have been the last row before. With three items, position 2
        // hides the divider and positions 0 and 1 show it.
        if (getItemCount() - 1 == position && holder.itemView.findViewById(R.id.rentero_divider) != null) {
            holder.itemView.findViewById(R.id.rentero_divider).setVisibility(View.INVISIBLE);
        } else if (holder.itemView.findViewById(R.id.rentero_divider) != null) {
            holder.itemView.findViewById(R.id.rentero_divider).setVisibility(View.VISIBLE);
        }
    }

    private void setAnimation(View view) {
        Animation animation;
        // When reversed is set by back navigation, rows slide in from the left; otherwise they
        // slide in from the right.
        if (this.reversed) {
            animation = AnimationUtils.loadAnimation(
                    view.getContext(), R.anim.eos_ms_list_element_slide_in_left);
        } else {
            animation = AnimationUtils.loadAnimation(
                    view.getContext(), R.anim.eos_ms_list_element_slide_in_right);
        }

        view.startAnimation(animation);
    }

    @Override
    public int getItemCount() {
        if (null != this.categoryTreeLevel) {
            return this.categoryTreeLevel.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(TreeNode categoryTreeLevelItem) {
        // Any click resets reversed, so the level that follows animates as forward navigation.
        reversed = false;
        // A category with no items is ignored, and so is any node that is neither a category nor a
        // product.
        if (categoryTreeLevelItem instanceof CategoryTreeNode && !((CategoryTreeNode) categoryTreeLevelItem).getItems().isEmpty()) {
            mCategoryLevelUpdateCallback.updateCategoryLevel(((CategoryTreeNode) categoryTreeLevelItem).getCategory(), false);
        } else if (categoryTreeLevelItem instanceof ProductTreeNode) {
            // The level callback runs before the product callback, so the screen drops its
            // back-press listener before the product is opened.
            mCategoryLevelUpdateCallback.updateCategoryLevel(null, true);
            mProductClickCallback.onProductClicked((ProductTreeNode) categoryTreeLevelItem);
        }
    }

    /**
     * Lets onBindViewHolder fill any holder type with a single call.
     */
    interface ProductListViewHolderInterface {
        void bind(final ItemClickCallback itemClickCallback, final TreeNode categoryTreeLevelItem);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements ProductListViewHolderInterface {

        EosUiListItemProduct eosUiListItem;

        CategoryViewHolder(EosUiListItemProduct eosUiListItem) {
            super(eosUiListItem);
            this.eosUiListItem = eosUiListItem;
        }

        @Override
        public void bind(
                final ItemClickCallback itemClickCallback, final TreeNode categoryTreeLevelItem
        ) {
            // The cast relies on getItemViewType having sent only CategoryTreeNode items to this
            // holder.
            Category c = ((CategoryTreeNode) categoryTreeLevelItem).getCategory();
            eosUiListItem.setHeadlineText(c.getName());
            // A null or empty description clears the subtitle.
            if (c.getDescription() != null && !c.getDescription().isEmpty()) {
                eosUiListItem.setSubtitleText(c.getDescription());
            } else {
                eosUiListItem.setSubtitleText("");
            }
            // The click hands the node itself to the adapter, so the navigation decision is made
            // there and not in the holder.
            eosUiListItem.setOnClickListener(view -> itemClickCallback.onClick(categoryTreeLevelItem));
        }
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder implements ProductListViewHolderInterface {

        EosUiListItemProduct eosUiListItem;

        ProductViewHolder(EosUiListItemProduct eosUiListItem) {
            super(eosUiListItem);
            this.eosUiListItem = eosUiListItem;
        }

        @Override
        public void bind(
                final ItemClickCallback itemClickCallback,
                final TreeNode categoryTreeLevelItem
        ) {
            String productName = "";
            String productDescription = "";
            // The badge is cleared first, so a recycled row does not keep the previous product's
            // price when this product shows none.
            eosUiListItem.setBadgeText1(new SpannableStringBuilder());

            if (((ProductTreeNode) categoryTreeLevelItem).getBaseProduct() != null) {
                BaseProduct baseProduct = ((ProductTreeNode) categoryTreeLevelItem).getBaseProduct();
                productName = baseProduct.getTicketName();
                productDescription = baseProduct.getTicketDescription();

                // A starting-price badge needs the backend feature plus both a starting price and
                // a currency.
                if (BackendManager.getActiveBackend().hasFeatureProductListStartingPrice() &&
                        baseProduct.getStartingPrice() != null &&
                        baseProduct.getCurrency() != null) {
                    String startingPriceAtString = FormatUtils
                            .formatPrice(baseProduct.getStartingPrice(), baseProduct.getCurrency());
                    String startingPriceAtLabel = eosUiListItem.getContext()
                            .getString(R.string.eos_ms_rentero_product_price_starting);

                    SpannableStringBuilder builder = new SpannableStringBuilder(startingPriceAtLabel + " " + startingPriceAtString);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    // Only the price after the label and the space is bold. With a 4-character
                    // label and a 6-character price, the text is 11 characters long and the span
                    // covers indexes 5 to 11.
                    builder.setSpan(boldSpan, startingPriceAtLabel.length() + 1, startingPriceAtLabel.length() + startingPriceAtString.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    eosUiListItem.setBadgeText1(builder);
                }

                TicketSecurityProvider ticketSecurityProvider = BackendManager.getActiveBackend().getTicketSecurityProvider(eosUiListItem.getContext());
                // A row is disabled when a security provider exists, its level is not SECURE and
                // the product requires ticket security. A fallback product stays enabled anyway:
                // not SECURE plus security enabled gives disable true, yet fallback still leads to
                // setEnabled(true).
                boolean disable = ticketSecurityProvider != null && ticketSecurityProvider.getSecurityLevel() != SecurityLevel.SECURE && baseProduct.isTicketSecurityEnabled();
                eosUiListItem.setEnabled(!disable || baseProduct.isTicketSecurityFallback());
            } else {
                // Without a base product the row is still bound with an empty name and description
                // and stays clickable.
                LogCat.e(ProductListRecyclerViewAdapter.class.getSimpleName() + "." + ProductViewHolder.class.getSimpleName(), "There ain't no content without a matching product identifier. Compare product_identifier of categories part in ProductResponse and identifier of products part in ProductResponse.");
            }

            eosUiListItem.setHeadlineText(productName);
            eosUiListItem.setSubtitleText(productDescription);
            eosUiListItem.setOnClickListener(view -> itemClickCallback.onClick(categoryTreeLevelItem));
        }
    }

    public static class OtherViewHolder extends RecyclerView.ViewHolder implements ProductListViewHolderInterface {

        OtherViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(
                final ItemClickCallback itemClickCallback,
                final TreeNode categoryTreeLevelItem
        ) {
        }
    }
}
