/*
 * Shows one collapsible section of selectable groups for a single passenger and keeps their
 * choices consistent with the allowed combinations in the selection's validSelections. Each row of
 * validSelections holds a lower and upper bound pair per group, where column 2k and 2k+1 belong to
 * the group at that position in selection.groups. When a group's item is picked, the rows are
 * narrowed to those that fit every current choice, later groups are limited to the remaining
 * ranges, and minimum values are filled in. Choices live in selectedItems and are exported by
 * getUserSelections as JSON.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.GroupType
import de.norlalin.htd.android.lib.sachsen.model.Item
import de.norlalin.htd.android.lib.sachsen.model.Selection
import de.norlalin.htd.android.lib.util.Logger

class SelectionView(
    context: Context,
    private val selection: Selection,
    val groups: List<Group>,
    private val passengerNumber: Int
) :
    LinearLayout(context), GroupSelectionListener {

    /**
     * Created lazily by findCachedView on first lookup.
     */
    private var viewCache: HashMap<Int, View>? = null
    private val TAG = "section"
    /**
     * Current choice per group id; only these entries are exported and used to narrow
     * validSelections.
     */
    val selectedItems = HashMap<Int, Item>()
    val groupViews = HashMap<Int, GroupView>()

    /**
     * Built with toSet, so it keeps the first-seen order of selection.groups without duplicates;
     * positions in it drive the reset and default logic.
     */
    private var groupIds: Set<Int> = setOf()

    /**
     * Only groups listed in the selection that exist in groups and are marked forUserSelection get
     * a GroupView; other ids stay in groupIds without a view.
     */
    init {
        inflate(context, R.layout.view_section, this)
        groupIds = selection.groups.toSet()
        val groupMap = groups.associateBy { it.groupId }
        for (groupId in groupIds) {
            val group = groupMap[groupId]
            if ((group != null) && group.forUserSelection && groupIds.contains(group.groupId)) {
                val groupView = GroupView(context, group, this)
                groupViews[group.groupId] = groupView
                findCachedView<LinearLayout>(R.id.container).addView(groupView)
            }
        }
        Logger.d(TAG, "sel ${selection.validSelections}")
        findCachedView<ImageView>(R.id.collapse_btn).setOnClickListener {
            // True when the container is currently hidden, so the click shows it and switches to
            // the matching icon.
            val visible = findCachedView<LinearLayout>(R.id.container).visibility == View.GONE
            findCachedView<LinearLayout>(R.id.container).visibility =
                if (visible) View.VISIBLE else View.GONE
            findCachedView<ImageView>(R.id.collapse_btn).setImageResource(
                if (visible)
                    R.drawable.ic_find_previous_holo_light
                else
                    R.drawable.ic_find_next_holo_light
            )
        }

        // Tapping anywhere in the header row reuses the button's toggle logic.
        findCachedView<LinearLayout>(R.id.collapse_container).setOnClickListener {
            findCachedView<ImageView>(R.id.collapse_btn).performClick()
        }

        findCachedView<TextView>(R.id.title_view).text = when (selection.binding) {
            "SACHSENMOBIL_REISENDER" -> context.getString(
                R.string.lbl_passenger_number,
                passengerNumber
            )

            "SACHSENMOBIL_ERWEITERUNG" -> context.getString(R.string.lbl_takings)
            "SACHSENMOBIL_ANFRAGE" -> context.getString(R.string.lbl_service_class)
            else -> {
                ""
            }
        }
        // Defaults run before updateVisibility so the GroupViews are in their initial state when
        // checked.
        applyDefaultSelection()
        updateVisibility()
        // Toggles the container once, so it ends in the opposite state of the layout's initial
        // one.
        findCachedView<ImageView>(R.id.collapse_btn).performClick()
    }

    /**
     * Builds one object per entry of selectedItems, in HashMap iteration order; value is the
     * item's value as text re-parsed as JSON, and a null value is stored as JSON null by Gson.
     */
    fun getUserSelections(): JsonArray {
        val json = JsonArray()
        selectedItems.forEach { (id, item) ->
            val traveler = JsonObject()
            traveler.addProperty("traveler", passengerNumber)
            traveler.addProperty("groupId", id)
            traveler.addProperty("itemId", item.index)
            traveler.add("value", item.value?.let { JsonParser.parseString(it.toString()) })
            json.add(traveler)
        }
        return json
    }

    /**
     * Must only get a non-empty list, since computeMinimumSelection reads its first row; result
     * entry i is applied to the group at position i of groupIds.
     */
    fun applyMinimumSelection(minimumSelection: List<List<Int>>) {
        val selection = computeMinimumSelection(minimumSelection)

        if (selection.isNotEmpty()) {
            Logger.d("TAG", "MINIMUM: $selection")
            for (i in selection.indices) {
                val groupId = groupIds.elementAt(i)
                groupViews[groupId]?.setSelectedIndexFallback(selection[i])
                // Values of zero or -1 still move the GroupView but are not recorded as a choice.
                if (selection[i] > 0) {
                    if (groupViews[groupId] != null && groupViews[groupId]!!.group.groupType == GroupType.Selection.name) {
                        try {
                            selectedItems[groupId] = groupViews[groupId]!!.selectedItem
                            Logger.d(
                                "TAG",
                                " minimum selected: $groupId: ${groupViews[groupId]!!.selectedItem}"
                            )
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry i of defSelection is the index for the group at position i of groupIds, so
     * defSelection must not be longer than groupIds or elementAt throws.
     */
    fun applyDefaultSelection() {
        if (selection.defSelection == null || selection.defSelection!!.isEmpty()) {
            return
        }

        Logger.d("TAG", "def: ${selection.defSelection}")
        for (i in selection.defSelection!!.indices) {
            val groupId = groupIds.elementAt(i)
            groupViews[groupId]?.setSelectedIndex(selection.defSelection!![i])
            if (selection.defSelection!![i] > 0) {
                if (groupViews[groupId] != null && groupViews[groupId]!!.group.groupType == GroupType.Selection.name) {
                    // If the view cannot supply a selected item, the exception is dropped and no
                    // entry is recorded for that group.
                    try {
                        selectedItems[groupId] = groupViews[groupId]!!.selectedItem
                        Logger.d(
                            "TAG",
                            "selected: $groupId: ${groupViews[groupId]!!.selectedItem}"
                        )
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Only ever hides the section; it is not made visible again here.
     */
    fun updateVisibility() {
        if (groupViews.values.find { it.visibility == View.VISIBLE } == null) {
            visibility = View.GONE
        }
    }

    // Lowest allowed start value per range column, -1 where none applies
    fun computeMinimumSelection(minimumSelection: List<List<Int>>): List<Int> {
        // Per even column, the smallest lower bound seen so far among rows compatible with the
        // other columns' recorded values.
        val maxValues = HashMap<Int, Int>()
        // Example: rows [1,3,0,0] and [2,4,5,5] with nothing selected give column 0 the value 1
        // (row two is skipped as 1 <= 2) and column 2 the value 0, so the result is [1, 0].
        for (j in minimumSelection[0].indices step 2) {
            for (set in minimumSelection) {
                if (maxValues.containsKey(j) && maxValues[j]!! <= set[j]) {
                } else if (isSelectionAllowed(set, maxValues - j)) {
                    if (selectedItems[selection.groups[j]] != null) {
                        // An existing choice for the column's group wins over the row's lower
                        // bound.
                        maxValues[j] = selectedItems[selection.groups[j]]!!.index
                    } else if (selectedItems[selection.groups[j]] == null) {
                        maxValues[j] = set[j]
                    }
                }
            }
        }

        val selection = ArrayList<Int>()
        for (i in minimumSelection[0].indices step 2) {
            selection.add(if (maxValues[i] == null) -1 else maxValues[i]!!)
        }
        return selection
    }

    /**
     * Positions are strictly greater, so the group at fromPosition keeps its choice;
     * IndexOutOfBoundsException from resetInput is dropped.
     */
    fun resetSelectionFromPosition(fromPosition: Int) {
        Logger.d(SelectionView::class.java.simpleName, "resetSelectedItemsFromPosition: ")
        for ((id, groupView) in groupViews) {
            if (groupIds.indexOf(id) > fromPosition) {
                selectedItems.remove(id)
                try {
                    groupView.resetInput()
                } catch (e: IndexOutOfBoundsException) {
                }
            }
        }
    }

    /**
     * For each even column, collects the distinct (lower, upper) pairs of all rows; the HashSet
     * removes duplicates, so list order is not defined.
     */
    fun buildGroupPairs(pairs: List<List<Int>>): HashMap<Int, List<Pair<Int, Int>>> {
        val result = HashMap<Int, List<Pair<Int, Int>>>()
        val step = 2

        for (index in pairs[0].indices step step) {
            val filteredSelections = HashSet<Pair<Int, Int>>()
            for (pair in pairs) {
                filteredSelections.add(Pair(pair[index], pair[index + 1]))
            }

            // The column index itself is used as the position in selection.groups.
            val groupId = selection.groups[index]
            result[groupId] = filteredSelections.toList()
        }

        return result
    }

    /**
     * A row is rejected when some recorded value is below that row's lower bound or
     * above its upper bound for the same pair.
     */
    fun isSelectionAllowed(set: List<Int>, maxValues: Map<Int, Int>): Boolean {
        for (i in 0 until set.size step 2) {
            if (maxValues[i] != null) {
                if (maxValues[i]!! < set[i] || maxValues[i]!! > set[i + 1]) {
                    return false
                }
            }
        }
        return true
    }

    override fun onGroupItemSelected(group: Group, selectedItem: Item) {
        // Picking the first group clears every later group before the new choice is stored.
        if (groupIds.indexOf(group.groupId) == 0) {
            resetSelectionFromPosition(0)
        }
        selectedItems.put(group.groupId, selectedItem)
        Logger.d("TAG", "onGroupItemSelected: ${group.groupId}:${selectedItem.index} ${selectedItem.value}")
        selectItem(group.groupId, selectedItem)
    }

    /**
     * Needs a GroupView for groupId, because the final lookup uses !!.
     */
    fun selectItem(groupId: Int, selectedItem: Item) {
        val selectedOptionsKey = selection.groups.indexOf(groupId)
        // For the passenger binding any pick clears all later groups, not only a pick in the first
        // group.
        if (selection.binding == "SACHSENMOBIL_REISENDER") {
            resetSelectionFromPosition(groupIds.indexOf(groupId))
        }

        Logger.d("TAG", "SELCTION NOW IS $selectedItems")
        // First narrows validSelections to rows whose range at the picked group's columns contains
        // the picked index.
        var currentSelections =
            filterSelections(selectedOptionsKey, selectedItem.index, selection.validSelections)
        val toRemove = HashSet<Int>()
        // Each other choice narrows the rows further; a choice that would leave no rows is dropped
        // instead, so the outcome can depend on HashMap iteration order.
        for ((innerGroupId, item) in selectedItems) {
            if (innerGroupId != groupId) {
                val filteredIndex = selection.groups.indexOf(innerGroupId)
                val filteredSelections =
                    filterSelections(filteredIndex, item.index, currentSelections)
                if (filteredSelections.isNotEmpty()) {
                    currentSelections = filteredSelections
                } else {
                    toRemove.add(innerGroupId)
                }
            }
        }
        if (toRemove.isNotEmpty()) {
            for (remove in toRemove) {
                selectedItems.remove(remove)
            }
        }
        Logger.d(TAG, "size: ${currentSelections.size}")

        // With no matching row, nothing is filtered or defaulted and the pick stays as recorded by
        // the caller.
        if (currentSelections.isNotEmpty()) {
            for ((pairGroupId, value) in buildGroupPairs(currentSelections)) {
                val alreadySelectedKey = selection.groups.indexOf(groupId)

                val selectionKey = selection.groups.indexOf(pairGroupId)
                if (selectionKey == -1 || alreadySelectedKey == -1) continue
                // Only groups positioned after the picked one are limited to the remaining ranges;
                // earlier groups keep their options.
                if (alreadySelectedKey < selectionKey) {
                    groupViews[pairGroupId]?.filterByIndexes(value)
                }
            }

            // Can overwrite later choices with minimum values, so the picked group's index is
            // restored and re-read afterwards.
            applyMinimumSelection(currentSelections)

            Logger.d("TAG", "SELECTED ITEMS 1 $selectedItems")
            groupViews[groupId]?.setSelectedIndexFallback(selectedItem.index)
            selectedItems[groupId] = groupViews[groupId]!!.selectedItem
            Logger.d("TAG", "SELECTED ITEMS $selectedItems")
        }
    }

    // Keeps the entries whose range at lowerIndex/lowerIndex + 1 contains the given value
    fun filterSelections(lowerIndex: Int, itemIndex: Int, list: List<List<Int>>): List<List<Int>> {
        val accept = ArrayList<List<Int>>()
        for (selection in list) {
            // A single-value range must match exactly; otherwise both bounds are inclusive, e.g.
            // bounds 2..4 accept 2, 3 and 4.
            if (selection[lowerIndex] == selection[lowerIndex + 1]) {
                if (selection[lowerIndex] == itemIndex) {
                    accept.add(selection)
                }
            } else if (selection[lowerIndex] <= itemIndex && selection[lowerIndex + 1] >= itemIndex) {
                accept.add(selection)
            }
        }
        return accept
    }

    /**
     * The cast is unchecked, so a wrong type parameter fails only where the returned view is used.
     */
    fun <T : View> findCachedView(resId: Int): T {
        var viewCache = viewCache
        if (viewCache == null) {
            viewCache = HashMap()
            this.viewCache = viewCache
        }
        return viewCache.getOrPut(resId) {
            findViewById(resId)
        } as T
    }

}
