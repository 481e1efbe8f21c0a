/*
 * Builds a scrollable column with one list item per backend from BackendManager, showing its
 * display name and key, checked when isActive matches it. Dagger fills the assisted factory in
 * onAttach, and the lazy view model delegate needs that factory on first access in onCreateView,
 * so injection has to come first.
 */
package de.rendavia.mticket.fragment.backend

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiListItem
import javax.inject.Inject

/**
 * The backends the app knows; a tap changes to that backend after a confirmation.
 */
class BackendListFragment : Fragment() {

    @Inject
    lateinit var viewModelFactoryProvider: BackendListViewModelModule.BackendListViewModelFactory

    internal val viewModel: BackendListViewModel by viewModels {
        // The active key is read once, when the view model is first created, and stays with it;
        // null is passed on when no backend is active.
        BackendListViewModelModule.provideFactory(viewModelFactoryProvider, BackendManager.getActiveBackendOrNull()?.key)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Read once per view creation and not observed, so backend changes show only when the view
        // is built again.
        for (backend in viewModel.backends) {
            list.addView(EosUiListItem(context, null, R.attr.eosUiListItemIconSelectionStyle).apply {
                headlineText = backend.displayName
                subtitleText = backend.key
                isChecked = viewModel.isActive(backend)
                setOnClickListener { BackendManager.showBackendSelectedDialog(backend, requireContext()) }
            })
        }
        // ScrollView takes a single child, hence the column wrapping all items.
        return ScrollView(context).apply { addView(list) }
    }
}
