/*
 * Lists the view model's recent locations as tappable items in a vertical layout inside a scroll
 * view. Injection in onAttach sets the factory before the lazily created view model is first read
 * in onCreateView. A tap returns the location, plus the ARG_FIELD argument when one was passed, as
 * an OK result and then leaves the screen.
 */
package de.rendavia.mticket.fragment.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.viewModels
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.RenteroLibrary
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiListItem
import javax.inject.Inject

/**
 * Chooses a location of a recent purchase for a location field; the result goes to the field
 * that opened the list.
 */
class LocationFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    internal val viewModel: LocationViewModel by viewModels { viewModelFactoryProvider }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model delegate reads viewModelFactoryProvider on first access, so this
        // injection has to run before onCreateView touches viewModel.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Observing with the view lifecycle owner ties updates to the current view, so a recreated
        // view gets its own observer and the old one stops.
        viewModel.locations.observe(viewLifecycleOwner) { locations ->
            list.removeAllViews()
            // Each emission has already cleared the list, so the items are rebuilt from scratch
            // and always match the latest list.
            for (location in locations) {
                list.addView(EosUiListItem(context, null, R.attr.eosUiListItemIconStyle).apply {
                    headlineText = location.completeName
                    leftIconView?.setIconDrawableRes(R.drawable.eos_ui_ic_location)
                    setOnClickListener {
                        val result = Intent().putExtra(RenteroLibrary.EXTRA_LOCATION, location)
                        arguments?.getParcelable<Parcelable>(ARG_FIELD)?.let { result.putExtra(ARG_FIELD, it) }
                        deliverResult(Activity.RESULT_OK, result)
                        // The result is delivered before the screen is popped, while the fragment
                        // is still in place.
                        popBackStackOrFinishActivity()
                    }
                })
            }
        }
        return ScrollView(context).apply { addView(list) }
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_rentero_recent_locations)
    }
}
