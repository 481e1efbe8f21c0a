/*
 * Shows the customer's favourites as a list of rows built one by one. onAttach injects the view
 * model factory before the superclass runs. onCreateView keeps the list container and the
 * empty-state view. onViewCreated observes FavoriteListViewModel, so each new list of
 * favourite/product pairs rebuilds every row. A row whose product is gone gets a "not found"
 * subtitle instead of the ticket name.
 */
package de.rendavia.mticket.buyticket.favorite;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItem;

import java.util.List;

import javax.inject.Inject;

import kotlin.Pair;

/**
 * The customer's favourites; a tap buys the favourite's product with its saved settings.
 */
public class FavoriteListFragment extends BaseCartFragment {

    @Inject
    public MobileShopViewModelFactory viewModelFactoryProvider;

    private LinearLayout mList;
    private View mEmpty;

    @Override
    public void onAttach(@NonNull Context context) {
        // Injection comes before super.onAttach, so viewModelFactoryProvider is already set for
        // anything the superclass does during attach.
        MainComponentLocator.getMainComponent(context).inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.eos_ms_fragment_favorite_list, container, false);
        mList = view.findViewById(R.id.rentero_favorite_list);
        mEmpty = view.findViewById(R.id.rentero_favorite_list_empty);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view lifecycle owner ends the subscription when the view is
        // destroyed, so showFavorites only touches views of the current layout. The view model is
        // scoped to the fragment and survives view recreation.
        new ViewModelProvider(this, viewModelFactoryProvider).get(FavoriteListViewModel.class)
                .getFavorites().observe(getViewLifecycleOwner(), this::showFavorites);
    }

    private void showFavorites(List<Pair<BaseFavorite, BaseProduct>> favorites) {
        // Every emission clears and rebuilds the whole list, so rows never pile up across updates.
        // An empty list leaves only the empty view showing.
        mList.removeAllViews();
        mEmpty.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
        for (Pair<BaseFavorite, BaseProduct> entry : favorites) {
            final BaseFavorite favorite = entry.getFirst();
            final BaseProduct product = entry.getSecond();
            final EosUiListItem item = new EosUiListItem(requireContext(), null, R.attr.eosUiListItemIconStyle);
            item.setHeadlineText(favorite.getFavoriteName());
            item.setSubtitleText(product != null ? product.getTicketName() : getString(R.string.eos_ms_rentero_product_not_found));
            // The icon is set only when the item has a left icon view.
            if (item.getLeftIconView() != null) {
                item.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_ticket);
            }
            // Only rows with a product get a click listener, so tapping a row whose product is
            // missing does nothing.
            if (product != null) {
                item.setOnClickListener(v -> ProductClickedHandler.onProductClicked(product, favorite, null, mActivity,
                        getString(R.string.eos_ms_rentero_tracking_favorite_list_listitem)));
            }
            mList.addView(item);
        }
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.eos_ms_rentero_favorites);
    }
}
