/*
 * Shows the rendered list of connected clients and lets the user revoke access through an action
 * on that list. It collects two view model flows: `loading` toggles the spinner, and
 * `tConnectList` rebuilds the block views through `setBlocks`. `setBlocks` creates a new field
 * handler each time it runs. `requestRevocation` reads the current field values through that
 * handler and passes them to `viewModel.revokeAccess`. The view model then replaces the list,
 * which brings the flow back round to `setBlocks`.
 */
package de.rendavia.mticket.fragment.tconnect

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.product.BaseLayoutBlock
import de.rendavia.mticket.view.FieldHandler
import de.rendavia.mticket.view.GeneralFieldHandler
import de.rendavia.mticket.view.LayoutBlockManager
import de.rendavia.mticket.view.viewtypes.ViewType
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import kotlinx.coroutines.launch
import javax.inject.Inject

class TConnectClientListFragment : BaseFragment() {
    private lateinit var mBlockContainer: ViewGroup

    private lateinit var mEmptyView: LinearLayout

    /**
     * Stays null until the first `setBlocks` call, so a revoke action before any list arrives does
     * nothing.
     */
    private var mFieldHandler: FieldHandler? = null

    lateinit var mSpinner: ProgressBar

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    /**
     * The factory is only injected in `onAttach`, so this lazy delegate must not be read before
     * the fragment is attached.
     */
    val viewModel by viewModels<TConnectClientListViewModel> { viewModelFactoryProvider }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection must come before `onCreate`, because the collectors there touch `viewModel`,
        // which needs `viewModelFactoryProvider`.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            // Collection starts only once the fragment is STARTED, which comes after
            // `onCreateView` has assigned `mSpinner` and the containers. It is cancelled on stop
            // and relaunched on the next start, and the StateFlows re-emit their current value so
            // the views are refreshed.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.loading.collect { loading ->
                        mSpinner.visibility = if (loading) View.VISIBLE else View.GONE
                    }
                }
                launch {
                    viewModel.tConnectList.collect { layoutBlocks ->
                        setBlocks(layoutBlocks)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.eos_ms_rentero_fragment_tconnectlist, container, false)
        mBlockContainer = view.findViewById(R.id.blocks)
        mEmptyView = view.findViewById(R.id.empty)
        mSpinner = view.findViewById(R.id.spinner_loading)

        return view
    }

    override fun onStart() {
        super.onStart()

        getNavigationController().hide()
        getNavigationController().setHeadline(R.string.eos_ms_rentero_headline_tconnect_permissions)
    }

    /**
     * Only `tconnect_revoke` is handled here; every other action goes to the base fragment.
     */
    override fun performFieldAction(action: String, viewType: ViewType) {
        if (action == "tconnect_revoke") {
            requestRevocation()
        } else {
            super.performFieldAction(action, viewType)
        }
    }

    /**
     * Called for every list emission, including the initial empty list, which shows the empty view
     * until data arrives.
     */
    internal fun setBlocks(layoutBlocks: List<BaseLayoutBlock>) {
        if (layoutBlocks.isEmpty()) {
            mEmptyView.visibility = View.VISIBLE
            mBlockContainer.visibility = View.GONE
        } else {
            mEmptyView.visibility = View.GONE
            mBlockContainer.visibility = View.VISIBLE
        }

        // Clears the previous blocks so that each emission replaces the views instead of appending
        // to them.
        mBlockContainer.removeAllViews()
        val blockManager = LayoutBlockManager(
            this,
            mBlockContainer,
            false,
        )
        blockManager.addBlocks(layoutBlocks)

        // Rebuilt over the new blocks so that a later revocation reads values from the views
        // currently shown.
        mFieldHandler = GeneralFieldHandler(
            this.context,
            blockManager.getBlocks(),
            null,
        )
    }

    private fun requestRevocation() {
        // When no blocks have been set yet the handler is null and no request is sent.
        mFieldHandler?.let { fieldHandler ->
            val dataObj = JsonObject()
            // Fills `dataObj` with the current field values; the view model parses this object as
            // a `LayoutBlockDto`.
            fieldHandler.putFieldValues(dataObj, false, false)
            viewModel.revokeAccess(dataObj)
        }
    }

    override fun isAuthenticationRequired(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "TConnectClientListFragment"
    }
}
