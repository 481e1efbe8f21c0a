package eos.uptrade.ui_components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.iterator
import androidx.recyclerview.widget.RecyclerView

import eos.uptrade.ui_components.utility.EosUiViewUtilities
import eos.uptrade.ui_components.utility.getColorStateListFromAttr

/**
 * Adapter used internally to display the EosUiRangePicker.
 */
class EosUiRangeSelectionAdapter(
    private val context: Context,
    private val values: List<CharSequence>,
    private val preSelectPosition1: Int?,
    private val preSelectPosition2: Int?
) : BaseAdapter() {

    /**
     * Holds the clicked endpoints in click order: empty, a start only, or a start and an end.
     */
    private var currentItems = ArrayList<Int>()
    /**
     * Holds every selected position, e.g. start 3 and end 7 give 3, 4, 5, 6, 7. currentSelection
     * hands out a copy.
     */
    private val internalSelection = ArrayList<Int>()
    val currentSelection: List<Int>
        get() = internalSelection.toList()

    var isEnabled = true
    private var isPos1PreSelected = false
    private var isPos2PreSelected = false

    override fun getItemId(index: Int): Long = index.toLong()

    override fun getItem(index: Int): Any = values.get(index)

    override fun getCount(): Int = values.size

    /**
     * The main driver function which handles all of the visual drawing when scrolling through cells.
     * Overrided function of the base-class.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: RangeHolder
        val result: View

        if (convertView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            result = inflater.inflate(R.layout.eos_ui_range_selection, parent, false)
            holder = RangeHolder(result)
            holder.text = result.findViewById(R.id.eos_ui_range_selection_cell_text_foreground)
            result.tag = holder
        } else {
            result = convertView
            holder = convertView.tag as RangeHolder
        }

        holder.text.setText(values.get(position))

        // Set again on every call because a recycled cell can show a different position.
        result.setOnClickListener {
            itemClicked(position, holder, parent)
        }


        // Preselection is replayed as clicks the first time each position is bound. The flags keep
        // later rebinds from clicking it again. Position 2 forms a range only if position 1 was
        // clicked first.
        if (preSelectPosition1 != null || preSelectPosition2 != null) {
            // Pre-Select the current position if it is set, and the selection wasn't done before.
            if (preSelectPosition1 != null) {
                if (!isPos1PreSelected) {
                    if (position == preSelectPosition1) {
                        result.callOnClick()
                        isPos1PreSelected = true
                    }
                }
            }
            // Pre-Select the current position if it is set, and the selection wasn't done before.
            if (!isPos2PreSelected) {
                if (preSelectPosition2 != null && position == preSelectPosition2) {
                    result.callOnClick()
                    if (currentItems.size > 1) {
                        internalSelection.clear()
                        internalSelection.addAll(currentItems[0]..currentItems[1])
                    }
                    // A freshly inflated cell is not yet a child of parent, so
                    // handleRangeBackground cannot reach it. The end background is set directly
                    // here.
                    result.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.eos_ui_range_selection_background_end
                        )
                    )
                    isPos2PreSelected = true
                }
            }
        }
        return result
    }

    /**
     * Function containing all the available logic when interacting with the GridView.
     */
    private fun itemClicked(position: Int, cell: RangeHolder, parent: ViewGroup) {
        // Clicks are ignored while disabled. With one endpoint, an earlier position moves the
        // start, a later one completes the range, and the same one does nothing. A click after a
        // full range starts a new selection.
        if (isEnabled) {
            when {
                currentItems.isEmpty() -> selectItem(position, cell)
                currentItems.size == 1 -> {
                    if (position < currentItems[0])
                        switchSelection(currentItems[0], position, parent)
                    else if (position != currentItems[0]) {
                        selectItem(position, cell)
                        handleRangeBackground(parent)
                    }
                }
                currentItems.size > 1 -> {
                    removeAll(parent)
                    selectItem(position, cell)
                }
            }
        }
    }

    /**
     * Selects an item and handles visual logic.
     *
     * @param position The position in the Grid.
     * @param cell The ViewHolder in the Grid-cell at the given position.
     */
    private fun selectItem(position: Int, cell: RangeHolder) {
        currentItems.add(position)
        internalSelection.clear()
        // The selection shrinks to just this position until a range is completed.
        internalSelection.add(position)
        handleFontColor(true, cell.text)
        val icon = ContextCompat.getDrawable(context, R.drawable.eos_ui_range_selection_enabled)
        icon!!.setTint(EosUiViewUtilities.getColorFromAttr(context, R.attr.colorPrimary))
        cell.text.background = icon
    }

    /**
     * Removes this item from the selection and handles visual logic.
     *
     * @param position The position in the Grid.
     * @param cell The ViewHolder in the Grid-cell at the given position.
     */
    private fun removeItem(position: Int, cell: RangeHolder) {
        currentItems.remove(position)
        handleFontColor(false, cell.text)
        val icon = ContextCompat.getDrawable(context, R.drawable.eos_ui_range_selection)
        cell.text.background = icon
        cell.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        cell.itemView.background = null
    }

    /**
     * Switch method used when only one item is currently selected.
     * This method will remove this item and place selection at the new location.
     *
     * @param oldPosition initial selection.
     * @param newPosition new item at position to be selected.
     * @param parent The parent cells.
     */
    private fun switchSelection(oldPosition: Int, newPosition: Int, parent: ViewGroup) {
        // The child index is taken as the adapter position. This holds only while every cell from
        // position 0 on is a child of parent.
        var container = parent.getChildAt(oldPosition)
        removeItem(oldPosition, RangeHolder(container))
        container = parent.getChildAt(newPosition)
        selectItem(newPosition, RangeHolder(container))
    }

    /**
     * Deselects all of the items in the Grid.
     */
    private fun removeAll(parent: ViewGroup) {
        var i = 0
        for (cell in parent) {
            cell.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            cell.background = null
            val icon = ContextCompat.getDrawable(context, R.drawable.eos_ui_range_selection)
            RangeHolder(cell).text.background = icon
            handleFontColor(false, RangeHolder(cell).text)
            // remove with an Int removes that value, not an index, so each child's index is
            // dropped from currentItems as a value.
            currentItems.remove(i++)
        }
    }

    /**
     * Handles the visual drawing of positions between the current range.
     */
    private fun handleRangeBackground(parent: ViewGroup) {
        internalSelection.clear()
        var i = 0
        for (cell in parent) {
            // currentItems[0] is always below currentItems[1] here, since itemClicked only adds a
            // later position as the second endpoint.
            if (i >= currentItems[0] && i <= currentItems[1]) {
                internalSelection.add(i)
                if (i == currentItems[0]) {
                    cell.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.eos_ui_range_selection_background_start
                        )
                    )
                } else if (i == currentItems[1]) {
                    cell.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.eos_ui_range_selection_background_end
                        )
                    )
                } else {
                    cell.setBackgroundColor(
                        EosUiViewUtilities.getColorFromAttr(context, R.attr.eosUiColorPrimary100)
                    )
                }
            }
            i++
        }
    }

    /**
     * Handles the font-color of a single cell.
     *
     * @param isSelected Flag which indicates whether the given cell is in selected state.
     * @param cell TextView of the given cell.
     */
    private fun handleFontColor(isSelected: Boolean, cell: TextView?) {
        // Selected cells use white text over the primary-tinted marker, and unselected cells use
        // the primary font color.
        val colorList = getColorStateListFromAttr(
            context,
            if (isSelected) R.attr.eosUiColorWhite else
                R.attr.eosUiColorFontPrimary
        )
        cell?.setTextColor(colorList)
    }

    /**
     * The RangeHolder is a ViewHolder which is used internally by the EosUiRangePicker.
     */
    private class RangeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var text: TextView
        init {
            this.text =
                itemView.findViewById(R.id.eos_ui_range_selection_cell_text_foreground) as TextView
        }
    }
}
