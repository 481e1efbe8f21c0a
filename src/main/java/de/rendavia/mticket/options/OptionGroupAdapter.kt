package de.rendavia.mticket.options

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.options.items.BaseOptionItem
import de.rendavia.mticket.session.MobileShopSession
import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiDivider
import eos.uptrade.ui_components.EosUiListItem
import eos.uptrade.ui_components.EosUiUserCard

/**
 * Each OptionGroup is shown as one vertical LinearLayout whose children are rebuilt from the
 * group's items every time it is bound.
 */
class OptionGroupAdapter(private val fragment: InfoOptionFragment) :
    ListAdapter<OptionGroup, RecyclerView.ViewHolder>(OptionGroupDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OptionGroupViewHolder.from(parent, fragment)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates OptionGroupViewHolder, whatever
        // the view type.
        val viewHolder = holder as OptionGroupViewHolder
        val group = getItem(position)
        viewHolder.bind(group)
    }

    private class OptionGroupViewHolder(
        private val view: LinearLayout,
        private val fragment: InfoOptionFragment
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Looked up once when the holder is created; the login state itself is read from it on
         * every bind.
         */
        val mobileShopSession: MobileShopSession

        init {
            val mainComponent = MainComponentLocator.getMainComponent(view.context)
            mobileShopSession = mainComponent.getSession()
        }

        fun bind(optionGroup: OptionGroup) {
            // Recycled holders still hold the previous group's children; without clearing, views
            // from several groups would pile up in one row.
            view.removeAllViews()
            // The login and backend items put margins on the container; start every bind without them.
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
            inflateHeadline(optionGroup)
            inflateOptionItems(optionGroup)
        }

        private fun inflateHeadline(optionGroup: OptionGroup) {
            // these groups are shown without a headline
            if (!optionGroup.name().isNullOrBlank()) {
                // Matched against the raw name() values; a null or blank name also gets no
                // headline.
                when (optionGroup.name()) {
                    "eos_ms_rentero_option_group_title_account", "eos_ms_rentero_option_group_title_management", "eos_ms_rentero_option_group_title_subscription", "eos_ms_rentero_option_group_title_backend", "eos_ms_rentero_option_group_title_message" -> {}
                    else -> {
                        addHeadline(optionGroup)
                    }
                }
            }
        }

        private fun inflateOptionItems(optionGroup: OptionGroup) {
            // The when is a statement over plain strings with no else, so an item whose type
            // matches none of these constants adds no view at all.
            for (option: BaseOptionItem in optionGroup.items) {
                when (option.type) {
                    OptionItemType.LOGIN -> addUserCard(option)
                    OptionItemType.CUSTOMER_DATA, OptionItemType.EXTERNAL, OptionItemType.EMAIL, OptionItemType.PAYMENT,
                    OptionItemType.CREDENTIALS, OptionItemType.SUBSCRIPTION, OptionItemType.CONNECT_PERMISSIONS, OptionItemType.WEBVIEW, OptionItemType.XIXO_SETTINGS,
                    OptionItemType.XIXO_BILLING, OptionItemType.BROWSER -> addListItem(option)

                    // A TEXT item with null or blank text adds nothing.
                    OptionItemType.TEXT -> if (!option.text.isNullOrBlank()) addText(option)
                    OptionItemType.CUSTOMER_DATA_PREFILL, OptionItemType.LOCATION, OptionItemType.BIOMETRIC -> addListItemToggle(option)
                    OptionItemType.BACKEND -> addListItemBorder(option)
                    OptionItemType.PLAYSTORE -> addListItem(option)
                    // Shown as a tertiary button with text only; no icon is applied.
                    OptionItemType.DELETE_ACCOUNT -> addHyperlinkButton(option)
                }
            }
        }

        private fun addHeadline(
            optionGroup: OptionGroup
        ) {
            //creating needed view and set style and theme
            val headlineTextView = TextView(view.context, null, R.attr.eosUiTextHeadlineStyle)
            //set text
            headlineTextView.text = optionGroup.name
            // Applied after construction, so this appearance overrides the text attributes taken
            // from the headline style attribute.
            TextViewCompat.setTextAppearance(headlineTextView, R.style.EosUiTextAppearance_Title3)

            // Add layout params
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // setMargins takes pixels, so these 42/80 values are not density-scaled and look
                // smaller on denser screens.
                setMargins(42, 80, 42, 0)
            }
            headlineTextView.layoutParams = params

            // add the view to main View
            view.addView(headlineTextView)
        }

        private fun addText(option: BaseOptionItem) {
            //creating needed view and set style and theme
            val textView = TextView(view.context, null, R.attr.eosUiTextBodyStyle)
            //set information into text view
            textView.maxLines = 100
            textView.text = option.text

            // Add layout params
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Raw pixel margins, same as the headline's sides, with 20 px above and below.
                setMargins(42, 20, 42, 20)
            }
            textView.layoutParams = params

            //add the view to main View
            view.addView(textView)
        }

        private fun addListItem(option: BaseOptionItem) {
            //creating needed view and set style and theme
            val listItem = EosUiListItem(view.context, null, R.attr.eosUiListItemIconImageStyle)

            // Set headlines, subtitles and icon
            listItem.headlineText = option.text
            listItem.headlineStyle = android.graphics.Typeface.NORMAL
            listItem.subtitleText = option.info
            setListItemIcon(listItem, option)

            // Set layout params
            listItem.layoutParams = setLayoutParams()

            //set click listener
            listItem.setOnClickListener { option.onAction (fragment) }

            //add the view to main View
            view.addView(listItem)
        }

        private fun addListItemToggle(option: BaseOptionItem) {
            // Read on every bind, so a change of the active backend's feature takes effect the
            // next time the group is bound.
            val listItem = if (BackendManager.getActiveBackend().hasFeatureDisplaySwitchesInsteadOfCheckboxes())
                EosUiListItem(view.context, null, R.attr.eosUiListItemIconToggleStyle)
            else
                EosUiListItem(view.context, null, R.attr.eosUiListItemIconSelectionStyle)

            // Set headline, description and icon
            listItem.headlineText = option.text
            listItem.description = option.info
            setListItemIcon(listItem, option)

            // Add click listener
            listItem.setOnClickListener {
                // The checked state is always read back from the option rather than flipped
                // locally, so the toggle shows whatever state onAction left behind.
                option.onAction(fragment)
                listItem.isChecked = option.getCheckboxState()
            }

            // Set checked state
            listItem.isChecked = option.getCheckboxState()

            // Set layout params
            listItem.layoutParams = setLayoutParams()

            // Add the view to main view
            view.addView(listItem)

        }

        private fun addListItemBorder(option: BaseOptionItem) {
            //creating needed view and set style and theme
            val divider = EosUiDivider(view.context, null, R.attr.eosUiDividerIcon)
            divider.iconDrawable =
                ContextCompat.getDrawable(
                    view.context,
                    R.drawable.eos_ui_ic_info_fill
                )

            // Set layout params
            val dividerParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Pixel margins: 36 above the divider and 60 below, separating it from the backend
                // item.
                setMargins(0, 36, 0, 60)
            }
            divider.layoutParams = dividerParams

            // Add the divider view to main view
            view.addView(divider)

            //creating needed view and set style and theme
            val listItem = EosUiListItem(view.context, null, R.attr.eosUiListItemIconStyle)

            // Set headlines, subtitles and icon
            listItem.headlineText = option.text
            listItem.headlineStyle = android.graphics.Typeface.NORMAL
            setListItemIcon(listItem, option)
            // The subtitle is the active backend's display name, not option.info.
            listItem.subtitleText = BackendManager.getActiveBackend().displayName

            // Set border
            listItem.hasBorder = true

            // Set layout params
            listItem.layoutParams = setLayoutParams()

            // Set layout params for the group view
            val listItemParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(42, 20, 42, 20)
            }
            // These params go on the whole group container, replacing the ones set in from(), not
            // on the list item; bind clears these margins again before the next group is built.
            view.layoutParams = listItemParams

            //set click listener
            listItem.setOnClickListener {
                option.onAction(fragment)
                listItem.isChecked = option.getCheckboxState()
            }

            //add the view to main View
            view.addView(listItem)
        }

        private fun addUserCard(option: BaseOptionItem) {
            // Define if it is logged in or not
            val isLoggedIn =
                mobileShopSession.isCurrentAuthTypeRegistered && mobileShopSession.isAuthenticated

            // Creating needed view and set style and theme
            val userCard = EosUiUserCard(view.context, null, R.attr.eosUiUserCardStyle)

            // Set headlines and icons
            userCard.headlineText = view.context.getString(R.string.eos_ms_login_user)

            // Counts as logged in only when the current auth type is registered and the session is
            // authenticated; otherwise option.info is ignored and the fixed sign-in text and icon
            // are used.
            if (isLoggedIn) {
                userCard.subtitleText = option.info
                userCard.iconDrawable =
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.eos_ui_ic_sign_out
                    )
            } else {
                userCard.subtitleText =
                    view.context.getString(R.string.eos_ms_login_user_description)
                userCard.iconDrawable =
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.eos_ui_ic_sign_in
                    )
            }

            // Set layout params
            userCard.layoutParams = setLayoutParams()

            // Set layout params for the group view
            val cardParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(42, 20, 42, 20)
            }
            // As with the backend item, these margins apply to the whole group container and are
            // cleared again on the next bind.
            view.layoutParams = cardParams

            //set click listener

            userCard.setOnClickListener{ option.onAction(fragment) }

            //add the view to main View
            view.addView(userCard)
        }

        private fun addHyperlinkButton(option: BaseOptionItem) {
            //creating needed view and set style and theme
            val button = EosUiButton(view.context, null, R.attr.eosUiButtonTertiaryStyle)
            button.text = option.text
            button.setOnClickListener { option.onAction(fragment) }
            //add the view to main View
            view.addView(button)
        }

        private fun setLayoutParams(): ViewGroup.LayoutParams {
            return ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        /**
         * This method is to define the icon for the listItem Type
         * Some items are from the API and some have to be defined by the client which is this method
         */
        private fun setListItemIcon(listItem: EosUiListItem, option: BaseOptionItem) {

            // Check if we have a LeftIconView and an icon for the option
            if(listItem.leftIconView != null && option.icon != null) {
                // Left unset only if the option has no icon or the item has no left icon view; in
                // that case the whole block is skipped.
                val iconDrawable: Drawable?

                if(option.icon.isNotBlank()) {
                    // Get the resource id for this icon by the drawableName
                    val resId = EosViewUtils.getResourceIdByDrawableName(
                        view.context,
                        option.icon
                    )

                    // Get the information and apply it to list item
                    iconDrawable = ResourcesCompat.getDrawable(
                        view.context.resources,
                        resId,
                        view.context.theme
                    )
                } else {

                    // Use the default icon for the item type if no icon name is given
                    iconDrawable =  fallbackIconFromItemType(option.type)
                }

                // Define the tint if the option asks for it
                var tintColor: ColorStateList? = null
                // Without a tint request, null is passed, so the icon keeps its own colours.
                if (option.hasIconTint()) {
                    tintColor = ColorStateList.valueOf(
                        EosViewUtils.getThemeColor(
                            view.context,
                            R.attr.eosUiIconTint
                        )
                    )
                }
                // Set the icon drawable and tint
                listItem.leftIconView!!.iconDrawable = iconDrawable
                listItem.leftIconView!!.tintColorStateList = tintColor
            }
        }

        /**
         * This Method is to use some fallbacks in case the icon has not been set in the API for some Items
         */
        private fun fallbackIconFromItemType(itemType: String): Drawable? {
            // Types without their own entry here (for example CUSTOMER_DATA, XIXO_SETTINGS,
            // XIXO_BILLING) fall back to the generic list icon.
            val resId = when (itemType) {
                OptionItemType.PLAYSTORE -> R.drawable.eos_ui_ic_external_link
                OptionItemType.EXTERNAL -> R.drawable.eos_ui_ic_external_link
                OptionItemType.CREDENTIALS -> R.drawable.eos_ui_ic_person_lock
                OptionItemType.PAYMENT -> R.drawable.eos_ui_ic_wallet
                OptionItemType.BACKEND -> R.drawable.eos_ui_ic_cart
                OptionItemType.CUSTOMER_DATA_PREFILL -> R.drawable.eos_ui_ic_address_book
                OptionItemType.EMAIL -> R.drawable.eos_ui_ic_email
                OptionItemType.LOGIN -> R.drawable.eos_ui_ic_sign_in
                OptionItemType.BROWSER -> R.drawable.eos_ui_ic_external_link
                OptionItemType.LOCATION -> R.drawable.eos_ui_ic_location
                OptionItemType.BIOMETRIC -> R.drawable.eos_ui_ic_biometric_finger
                OptionItemType.SUBSCRIPTION -> R.drawable.eos_ui_ic_subscriptions
                OptionItemType.WEBVIEW -> R.drawable.eos_ui_ic_external_link
                OptionItemType.CONNECT_PERMISSIONS -> R.drawable.eos_ui_ic_person_lock

                else -> R.drawable.eos_ui_ic_list
            }
            return ContextCompat.getDrawable(view.context, resId)
        }

        companion object {
            /**
             * Builds a vertical LinearLayout that fills the parent's width and wraps its height.
             */
            fun from(parent: ViewGroup, fragment: InfoOptionFragment): OptionGroupViewHolder {
                val groupView = LinearLayout(parent.context)
                groupView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                groupView.orientation = LinearLayout.VERTICAL
                return OptionGroupViewHolder(groupView, fragment)
            }
        }
    }

    class OptionGroupDiffCallback : DiffUtil.ItemCallback<OptionGroup>() {

        override fun areItemsTheSame(oldItem: OptionGroup, newItem: OptionGroup): Boolean {
            // Identity, not equality: a freshly built group with equal content counts as a
            // different item, so DiffUtil removes and re-inserts it instead of rebinding in place.
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: OptionGroup, newItem: OptionGroup): Boolean {
            // Only consulted for the same instance, so this is true unless that instance's equals
            // says otherwise.
            return oldItem == newItem
        }
    }
}
