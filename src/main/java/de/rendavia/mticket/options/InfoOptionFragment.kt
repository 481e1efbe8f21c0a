/*
 * Builds an information screen that lists option groups and shows a version footer. Once the view
 * is created, two collectors run while the view is resumed. One takes each auth type from the view
 * model and rebuilds the list. The other passes logout events to LogoutEventCollector. The list
 * merges a fixed base option file with an optional backend-specific file. It then filters the
 * merged groups for the active backend and auth type before submitting them to OptionGroupAdapter.
 * The adapter is given this fragment, and the public methods start login, logout, fingerprint
 * setup, subscription or account deletion flows.
 */
package de.rendavia.mticket.options

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView

import de.rendavia.mticket.BaseCartFragment
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.fragment.debug.DebugPagerFragment
import de.rendavia.mticket.fragment.deleteaccount.AccountDeletionFragment
import de.rendavia.mticket.fragment.login.LoginFragment
import de.rendavia.mticket.fragment.subscription.MobilitySubscriptionFragment
import de.rendavia.mticket.helper.Helper
import de.rendavia.mticket.helper.ManifestMetaDataKey
import de.rendavia.mticket.helper.getMetaData
import de.rendavia.mticket.options.items.CustomerOptionItemHelper
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.tracking.Tracking
import de.rentero.mobile.android.R

import kotlinx.coroutines.launch

class InfoOptionFragment : BaseCartFragment() {
    private lateinit var optionsContainer: RecyclerView
    private lateinit var footer: TextView
    private lateinit var mOptionGroupAdapter: OptionGroupAdapter

    /**
     * Created lazily from the factory with this fragment's arguments, and first touched in
     * onViewCreated, after injection in onAttach.
     */
    val viewModel: InfoOptionViewModel by viewModels { viewModelFactoryProvider.create(this, arguments) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens here, before onCreateView and onViewCreated use injected members such
        // as the view model factory.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.eos_ms_fragment_list_information, container, false)
        optionsContainer = view.findViewById(R.id.options_container)
        footer = view.findViewById(R.id.options_footer)
        // Must follow the footer lookup: initFooter writes to the lateinit footer, which would
        // throw if it were still unassigned.
        initFooter()

        // The adapter starts empty; rows arrive only when populateList submits groups.
        mOptionGroupAdapter = OptionGroupAdapter(this)
        optionsContainer.adapter = mOptionGroupAdapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hideMenuItems()

        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors start on every resume and are cancelled on pause. A flow that
            // replays its latest value therefore rebuilds the list each time the screen comes
            // back.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.authType.collect { authType ->
                        populateList(authType)
                    }
                }
                launch {
                    viewModel.logoutState.collect(LogoutEventCollector(this@InfoOptionFragment))
                }
            }
        }
    }

    /**
     * An item survives only if three checks all pass: its licence is active for the backend, its
     * requiredBackend is null or equals backend.key, and it is visible for the auth type. Example:
     * a group of three items where two fail keeps one item, and a group where all three fail is
     * dropped.
     */
    private fun filterOptionItems(optionGroups: List<OptionGroup>, mobileShopAuthType: MobileShopAuthType): List<OptionGroup> {
        val backend = BackendManager.getActiveBackend()
        val filteredGroups = ArrayList<OptionGroup>()
        for (optionGroup in optionGroups) {
            val filteredItems = optionGroup.items.filter {
                it.isRequiredLicenceActive(backend)
                        && (it.requiredBackend == null || backend.key == it.requiredBackend)
                        && it.isVisible(mobileShopAuthType)
            }
            // Overwrites items on the group objects passed in rather than copying them.
            optionGroup.items = filteredItems
            // groups without any remaining item are dropped
            if (optionGroup.items.isNotEmpty()) {
                filteredGroups.add(optionGroup)
            }
        }
        return filteredGroups
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(getString(R.string.eos_ms_headline_information))
    }

    private fun hideMenuItems() {
        // The provider is bound to the view lifecycle at STARTED, so it is removed when the view
        // stops. onPrepareMenu hides every activity menu item, and returning false leaves menu
        // selections unconsumed.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                }

                override fun onPrepareMenu(menu: Menu) {
                    for (index in 0 until menu.size()) {
                        menu.getItem(index).isVisible = false
                    }
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false
            },
            viewLifecycleOwner,
            Lifecycle.State.STARTED,
        )
    }

    /**
     * The base file is read with itself as fallback. Backend groups are appended after the base
     * groups, so they follow them in the list, and filtering runs on the merged list.
     */
    private fun getOptionStructure(mobileShopAuthType: MobileShopAuthType): List<OptionGroup> {
        val optionGroups = readOptionFile(
            FALLBACK_FILE_NAME,
            FALLBACK_FILE_NAME,
        )
            .getOptionGroups()
            .toMutableList()

        val filename = BackendManager.getActiveBackend().infoOptionsFilename
        if (filename != null) {
            val optionStructure = readOptionFile(filename, filename)
            optionGroups += optionStructure.getOptionGroups()
        }

        return filterOptionItems(optionGroups, mobileShopAuthType)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes 1 and 2 go to a fresh CustomerOptionItemHelper, and every other code goes
        // to the superclass.
        when (requestCode) {
            // request codes handled by CustomerOptionItemHelper
            1,
            2,
            -> {
                CustomerOptionItemHelper(requireContext()).handleActivityResult(requestCode, resultCode, data)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The screen opens without a logged-in user.
     */
    override fun isAuthenticationRequired(): Boolean = false

    private fun readOptionFile(filename: String, fallBackFilename: String): OptionStructure {
        val fileReader = OptionFileReader(activity, filename, fallBackFilename, this)
        return fileReader.optionStructure
    }

    private fun initFooter() {
        val versionName = Helper.getMobileShopVersionName(requireContext())
        val commitHash = getMetaData(requireContext(), ManifestMetaDataKey.COMMIT_HASH)
        val mobileServiceAPIName = getString(R.string.eos_ms_mobile_service_api_name)
        val activeBackend = BackendManager.getActiveBackend()
        // Produces three lines: the bold backend display name and version, then the API name and
        // API version, then the commit hash. For example, display name X and version 1.2 give a
        // bold first line "X 1.2".
        val footerText = "<b>" + activeBackend.displayName + " " + versionName + " <br></b>" + mobileServiceAPIName + ": " +
                activeBackend.mobileServiceAPIVersion + "<br>" + commitHash
        footer.text = HtmlCompat.fromHtml(footerText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // A long press opens the debug pager, and returning true consumes the click.
        footer.setOnLongClickListener { eosFragmentManager.startFragment(DebugPagerFragment(), "DebugPagerFragment"); true }
    }

    fun loginUser() {
        val activeBackend = BackendManager.getActiveBackend()

        // Native login is used when the backend has native login or lacks RenteroConnect; only a
        // backend with RenteroConnect and no native login gets the web view login.
        if (activeBackend.hasFeatureNativeLogin() || !activeBackend.hasFeatureRenteroConnect()) {
            val args = Bundle().apply {
                putString("LOGIN_TYPE_BUNDLE_KEY", "LOGIN")
            }
            // The result is set before LoginFragment starts. A fragment result is kept until a
            // listener registers for the key, so LoginFragment can read the login type when it
            // listens.
            parentFragmentManager.setFragmentResult("LOGIN_TYPE_REQUEST_KEY", args)
            eosFragmentManager.performFragmentTransaction(LoginFragment(), "LoginFragment")
        } else {
            eosFragmentManager.showWebViewLogin(this)
        }
    }

    fun logoutUser() {
        // Only the positive button calls logout(false); its outcome returns through logoutState,
        // which is collected in onViewCreated.
        CustomInfoDialog.build(
            requireContext(),
            R.string.eos_ms_rentero_option_item_logout_dialog_title,
            R.string.eos_ms_rentero_option_item_logout_dialog_message
        )
            .setPositiveButton(R.string.eos_ms_rentero_option_item_logout_dialog_positive_button) { _, _ ->
                viewModel.logout(false)
            }
            .setNegativeButton(R.string.eos_ms_rentero_option_item_logout_dialog_negative_button) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    fun enableFingerprint() {
        val args = Bundle().apply {
            // Uses the same request key as loginUser but sends a different login type to
            // LoginFragment.
            putString("LOGIN_TYPE_BUNDLE_KEY", "PASSWORD_CONFIRMATION")
        }
        parentFragmentManager.setFragmentResult("LOGIN_TYPE_REQUEST_KEY", args)
        startFragment(LoginFragment(), null)
    }

    fun requestPermissions(permissions: Array<out String>) {
        // Delegates to the Fragment overload with the fixed request code 0.
        requestPermissions(permissions, 0)
    }

    fun startSubscriptionFragment() {
        eosFragmentManager.startFragment(
            MobilitySubscriptionFragment(),
            "Subscription",
        )
    }

    /**
     * Called from the authType collector on lifecycleScope, whose main dispatcher runs the whole
     * rebuild on the main thread.
     */
    internal fun populateList(mobileShopAuthType: MobileShopAuthType) {
        val optionGroups = getOptionStructure(mobileShopAuthType)
        mOptionGroupAdapter.submitList(optionGroups)
    }

    override fun onResume() {
        super.onResume()
        // Sends a page-view event on every resume, not only on first display.
        Tracking.getTracker().trackPageEvent(requireActivity(), getString(R.string.eos_ms_rentero_tracking_view_info_option))
    }

    fun openAccountDeletionFragment() {
        eosFragmentManager.performFragmentTransaction(
            AccountDeletionFragment(),
            "AccountDeletionFragment",
        )
    }

    companion object {

        const val REQUEST_FIRST_SUB = 25

        const val TAG = "BaseOptionFragment"
        /**
         * This file is always read and also serves as its own fallback.
         */
        private const val FALLBACK_FILE_NAME = "eos_ms_info_options"
    }
}
