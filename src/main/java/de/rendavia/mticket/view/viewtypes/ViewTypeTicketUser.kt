/*
 * Lets the user pick whom a ticket is for, starting from the customer's id. A click opens the
 * traveller list fragment when the field can be changed. Its result stores the traveller's id and
 * pushes the traveller's data into the personalization block of the container's fields. updateView
 * turns the stored id into a headline, loading the name from the injected repository. The request
 * gets a boolean telling whether the customer is the holder.
 */
package de.rendavia.mticket.view.viewtypes

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import com.google.gson.JsonObject
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.fragment.ticketuser.TicketUserListFragment
import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.model.ticketuser.TicketUserRepositoryImpl
import de.rendavia.mticket.utils.CoDispatchers
import de.rendavia.mticket.view.FieldHandler
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiListItem
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Whom the ticket is for: the customer ("-1") or one of the saved travellers, chosen in the
 * traveller list. A traveller's data fills the personalization fields of the product.
 */
class ViewTypeTicketUser(fieldView: LayoutFieldManager) : ViewType(fieldView), IViewTypePersonalizationSwitch {

    /**
     * Both fields are set by the inject call in init and are read in updateView.
     */
    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var ticketUserRepository: TicketUserRepositoryImpl

    init {
        // Runs after ViewType's constructor; the lateinit fields are unset until this line.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, model: BaseLayoutField): EosUiViewHolder {
        // An avatar-selection list item; the label goes in the description line, and the headline
        // is left for the chosen person.
        val item = EosUiListItem(context, null, R.attr.eosUiListItemAvatarSelectionStyle)
        return EosUiViewHolderListItem(item).also { it.setDescriptionText(model.label) }
    }

    override fun initValue() {
        forceSetValue(TicketUser.TICKET_USER_ME_ID.toString())
    }

    override fun onViewClick(viewHolder: EosUiViewHolder) {
        if (isChangable) {
            // The list's answer comes back through onActivityResult; a field that cannot be
            // changed ignores clicks.
            startFragment(TicketUserListFragment(), "TicketUserListFragment")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled list, a missing intent or a missing traveller extra leaves the value as it
        // is.
        if (resultCode != Activity.RESULT_OK || data == null) return
        @Suppress("DEPRECATION")
        val user = data.getParcelableExtra<TicketUser>(TicketUserListFragment.EXTRA_TICKET_USER) ?: return
        setValue(user.id.toString())
        val fields = JsonObject()
        // Each key and value of the traveller's data becomes a property of one JSON object;
        // without a container field handler, only the id is stored.
        user.data.forEach { (key, value) -> fields.addProperty(key, value) }
        containerFieldHandler?.fillFieldsInBlock(fields, FieldHandler.BLOCK_PERSONALIZATION, false)
    }

    /**
     * The view shows the name of the chosen traveller, or the label for the customer.
     */
    override fun updateView(viewHolder: EosUiViewHolder, contentDescription: String?, type: Int) {
        super.updateView(viewHolder, contentDescription, type)
        if (type != ID_VALUE) return
        // A missing or non-numeric value falls back to the customer, e.g. "abc" shows the customer
        // label while "42" loads traveller 42.
        val id = contentDescription?.toLongOrNull() ?: TicketUser.TICKET_USER_ME_ID
        if (id == TicketUser.TICKET_USER_ME_ID) {
            viewHolder.setHeadlineText(context.getString(R.string.eos_ms_rentero_ticket_user_me))
            return
        }
        // Each call starts its own scope on the main dispatcher; the headline is set once the
        // repository answers, and to null if it has no traveller with that id.
        CoroutineScope(coDispatchers.main).launch {
            viewHolder.setHeadlineText(ticketUserRepository.get(id)?.fullName)
        }
    }

    /**
     * Any value other than the customer id, null included, counts as personalized.
     */
    override fun isPersonalized(): Boolean = value != TicketUser.TICKET_USER_ME_ID.toString()

    override fun putJsonValue(json: JsonObject, validate: Boolean, onlyFavouriteEntries: Boolean) {
        // Sends a boolean, not the id: true for the customer, false for any traveller.
        addPropertyToRequestBlock(json, !isPersonalized())
    }
}
