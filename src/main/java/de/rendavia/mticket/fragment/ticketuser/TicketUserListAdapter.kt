/*
 * Shows ticket users as avatar rows in a RecyclerView list. Each row is an `EosUiListItem` built
 * in code. On bind it gets the user's decoded icon, their initials or a default person icon. A tap
 * and the long-press popup's edit and delete entries are forwarded to the click callback. A row
 * appears checked when its user's id equals the adapter's `mSelectedId`.
 */
package de.rendavia.mticket.fragment.ticketuser

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.AvatarData
import eos.uptrade.ui_components.EosUiListItem

class TicketUserListAdapter(private val onClick: TicketUserListItemClickCallback) :
    ListAdapter<TicketUser, RecyclerView.ViewHolder>(BaseTicketUserDiffCallback()) {

    /**
     * -1 means no selection. Rows read this only when they are bound, so changing it does not
     * restyle rows that are already on screen.
     */
    var mSelectedId: Long = -1

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The holder keeps a reference to this adapter so it can read `mSelectedId` each time it
        // binds.
        return TicketUserListItemViewHolder.from(parent, onClick, this)
    }

    /**
     * The cast holds because `onCreateViewHolder` only ever creates
     * `TicketUserListItemViewHolder`.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        (holder as TicketUserListItemViewHolder)
            .bind(getItem(position))

    }

    private class TicketUserListItemViewHolder(
        private val view: EosUiListItem,
        private val resources: Resources,
        private val callback: TicketUserListItemClickCallback,
        private val adapter: TicketUserListAdapter
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Icon edge length in density-independent pixels, converted to pixels in `bind`.
         */
        private val iconSizeDip: Int = 50

        fun bind(ticketUser: TicketUser) {
            view.headlineText = ticketUser.fullName
            val icon = ticketUser.decodedIcon
            if (icon != null) {
                val ticketUserIcon = BitmapDrawable(resources,
                    icon
                )
                val scale = resources.displayMetrics.density
                // The value is truncated toward zero: density 2.0 gives 100 px, and density 1.33
                // gives 66.5, which becomes 66 px.
                val iconSizePx = (iconSizeDip * scale).toInt()
                ticketUserIcon.setBounds(0, 0, iconSizePx, iconSizePx)
                view.avatarView?.avatarData = AvatarData.Image(ticketUserIcon)
            } else {
                // Initials need both names. If either name is empty, the default person icon is set here.
                if (ticketUser.firstName.isNotEmpty() && ticketUser.lastName.isNotEmpty()) {
                    // For example, "Anna" and "Berg" give the initials "AB". The emptiness check
                    // above keeps `substring(0, 1)` from throwing.
                    val firstLetterFirstname =
                        ticketUser.firstName.substring(0, 1)
                    val firstLetterLastname =
                        ticketUser.lastName.substring(0, 1)
                    val letters = String.format(
                        "%s%s",
                        firstLetterFirstname,
                        firstLetterLastname
                    )
                    view.avatarView?.avatarData = AvatarData.Initials(letters)
                } else {
                    view.avatarView?.avatarData = AvatarData.IconRes(R.drawable.eos_ui_ic_person)
                }
            }
            // Listeners are set again on every bind so that a recycled row reports the user it
            // currently shows, not an earlier one.
            view.setOnClickListener {
                callback.onClick(ticketUser)
            }
            view.setOnLongClickListener {
                val popup = PopupMenu(itemView.context, view)
                popup.setOnMenuItemClickListener { item: MenuItem ->
                    if (item.itemId == R.id.rentero_action_edit) {
                        callback.onPopupEntryEdit(ticketUser)
                        return@setOnMenuItemClickListener true
                    }

                    // Any menu item other than edit is treated as delete.
                    callback.onPopupEntryDelete(ticketUser)
                    true
                }

                val inflater = popup.menuInflater
                inflater.inflate(R.menu.eos_ms_rentero_fragment_ticketuser_context, popup.menu)
                popup.show()
                // Returning true consumes the long press, so the row's click listener does not
                // fire as well.
                true
            }
            // With no selection (-1), no row is checked, not even a user whose id is -1.
            view.isChecked = adapter.mSelectedId != -1L && adapter.mSelectedId == ticketUser.id
        }

        companion object {
            fun from(
                parent: ViewGroup,
                callback: TicketUserListItemClickCallback,
                adapter: TicketUserListAdapter
            ): TicketUserListItemViewHolder {
                // The row is built in code with the avatar selection style attribute rather than
                // inflated from a layout.
                val listItem = EosUiListItem(parent.context, null,
                    R.attr.eosUiListItemAvatarSelectionStyle)

                // Full width, so the row spans the list.
                listItem.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                val resources = parent.context.resources

                return TicketUserListItemViewHolder(
                    listItem, resources, callback, adapter
                )
            }
        }
    }
}
