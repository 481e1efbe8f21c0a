/*
 * Shows the invocation events of InvocationListViewModel as a scrolling column of text views, one
 * per event. The factory is injected in onAttach and must be set before onCreateView first touches
 * the view model. Each emission clears and rebuilds the column.
 */
package de.rendavia.mticket.fragment.debug.invocation

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import java.util.Date
import javax.inject.Inject

/**
 * Debug page: the latest calls of the library's API with their arguments and results.
 */
class InvocationListFragment : Fragment() {

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    internal val viewModel: InvocationListViewModel by viewModels { viewModelFactoryProvider }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // Bound to the view lifecycle, so the observer ends with the view and a new one registers
        // for the next view.
        viewModel.invocations.observe(viewLifecycleOwner) { events ->
            list.removeAllViews()
            for (event in events) {
                val info = StringBuilder()
                    .append(DateFormat.format("dd.MM. HH:mm:ss", Date(event.time))).append(' ')
                    .append(event.kind.name).append(' ').append(event.result.name).append('\n')
                event.appendFullInfo(info, false)
                list.addView(TextView(inflater.context).apply {
                    text = info
                    // These padding values are raw pixels, so their size on screen depends on
                    // display density.
                    setPadding(16, 8, 16, 8)
                })
            }
        }
        return ScrollView(inflater.context).apply { addView(list) }
    }
}
