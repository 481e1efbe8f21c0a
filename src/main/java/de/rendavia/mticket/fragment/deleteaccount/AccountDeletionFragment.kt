/*
 * Shows the account-deletion screen and switches it between a prompt and a confirmation layout as
 * the view model's deletion state changes. Dependencies are injected when the fragment attaches,
 * the state flow is collected from onCreate, and the views it updates are bound in onCreateView.
 * The delete button hands off to the view model, and the view model's new state comes back through
 * showState to redraw the screen.
 */
package de.rendavia.mticket.fragment.deleteaccount

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.color.MaterialColors
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiText
import javax.inject.Inject
import kotlinx.coroutines.launch

class AccountDeletionFragment : BaseFragment() {
    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory
    val viewModel: AccountDeletionViewModel by viewModels { viewModelFactoryProvider }
    lateinit var button: EosUiButton
    private lateinit var backButton: EosUiButton
    private lateinit var imageView: ImageView
    private lateinit var headline: EosUiText
    private lateinit var subline: EosUiText
    private lateinit var note: EosUiText
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must run before viewModel is first read, because the viewModels delegate only reads
        // viewModelFactoryProvider on first access and would hit an uninitialized lateinit
        // otherwise.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collection resumes only once the fragment is started, which comes after
            // onCreateView, so the lateinit views are already bound when showState first runs; it
            // stops again whenever the fragment drops below STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.deletionState.collect { state -> showState(state) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_delete_account, container, false)
        imageView = view.findViewById(R.id.icon)
        headline = view.findViewById(R.id.headline)
        subline = view.findViewById(R.id.subline)
        note = view.findViewById(R.id.note)
        button = view.findViewById(R.id.button_delete)
        // Only starts the request; the screen changes when the view model publishes a new
        // deletionState, not here.
        button.setOnClickListener { viewModel.requestAccountDeletion() }
        backButton = view.findViewById(R.id.button_back_success)
        backButton.setOnClickListener { popBackStackOrFinishActivity() }
        return view
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(getString(R.string.eos_ms_rentero_option_delete_account))
    }

    override fun isAuthenticationRequired(): Boolean {
        return false
    }

    fun showState(state: AccountDeletionViewModel.AccountDeletionState) {
        // Every state other than Initial is drawn as the success layout, so a new subclass of
        // AccountDeletionState would show as success unless handled here.
        val isInitial = state is AccountDeletionViewModel.AccountDeletionState.Initial
        if (isInitial) {
            imageView.setImageResource(R.drawable.eos_ui_ic_person_delete)
            imageView.imageTintList = MaterialColors.getColorStateListOrNull(requireContext(), R.attr.eosUiColorSecondary)
            headline.setText(R.string.eos_ms_account_deletion_headline)
            subline.setText(R.string.eos_ms_account_deletion_subline)
        } else {
            imageView.setImageResource(R.drawable.eos_ui_ic_document_send)
            imageView.imageTintList = MaterialColors.getColorStateListOrNull(requireContext(), R.attr.eosUiColorSuccess)
            headline.setText(R.string.eos_ms_account_deletion_success_headline)
            subline.setText(R.string.eos_ms_account_deletion_success_subline)
        }
        // Visibility follows the same flag, so exactly one action is offered: the delete button
        // and note in Initial, only the back button afterwards.
        this.note.setVisibility(if (isInitial) View.VISIBLE else View.GONE)
        button.setVisibility(if (isInitial) View.VISIBLE else View.GONE)
        backButton.setVisibility(if (isInitial) View.GONE else View.VISIBLE)
    }
}
