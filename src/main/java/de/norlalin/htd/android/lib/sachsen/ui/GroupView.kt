/*
 * Builds one input row for a Group and picks its widgets from the group type: a spinner of items
 * for Selection and Number groups, a text field for String groups, and a bare title for Label
 * groups. User choices and submitted text go to the GroupSelectionListener passed in. The spinner
 * keeps a blank placeholder at position 0. The notifyOnSelect flag is cleared before programmatic
 * selections so those are not reported. Callers narrow the spinner with filterByIndexes, preselect
 * a row with setSelectedIndex, and restore the full list with resetInput.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.GroupType
import de.norlalin.htd.android.lib.sachsen.model.Item

class GroupView(
    context: Context,
    val group: Group,
    val userSelectionListener: GroupSelectionListener
) : LinearLayout(context) {

    /**
     * Full item list built once in init. Filtering and resetting rebuild the spinner from it, and
     * the first setSpinnerItems call inserts the blank placeholder into this same list.
     */
    private var items: ArrayList<Item> = arrayListOf()
    private lateinit var spinnerAdapter: ItemSpinnerAdapter
    // Suppresses the listener callback for the next programmatic selection
    private var notifyOnSelect: Boolean = true

    init {
        LinearLayout.inflate(context, R.layout.view_group, this)
        // Hidden until initSpinner runs, so String and Label groups never show the spinner.
        findViewById<Spinner>(R.id.group_selection).visibility = View.GONE
        findViewById<TextView>(R.id.group_title).text = group.name

        when {
            group.groupType == GroupType.Selection.name -> {
                items = arrayListOf()
                group.items.forEach {
                    // Items named INVISIBLE are kept but shown with an empty label.
                    if (it.name == "INVISIBLE")
                        it.name = ""
                    items.add(it)
                }
                initSpinner()
            }
            group.groupType == GroupType.String.name -> {
                if (::spinnerAdapter.isInitialized && spinnerAdapter.count == 0) {
                    visibility = View.GONE
                }
                findViewById<EditText>(R.id.group_input).apply {
                    visibility = View.VISIBLE
                    inputType = InputType.TYPE_CLASS_TEXT
                    onFocusChangeListener = object: OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (!hasFocus) {
                                // Leaving the field submits its text, but only when something was
                                // typed.
                                if (findViewById<EditText>(R.id.group_input).text.isNotEmpty()) {
                                    submitInput()
                                }
                            }
                        }
                    }
                    setOnEditorActionListener(object: TextView.OnEditorActionListener {
                        override fun onEditorAction(
                            v: TextView?,
                            actionId: Int,
                            event: KeyEvent?
                        ): Boolean {
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                                submitInput()
                            // Returning false leaves the Done or Next action unconsumed, so its
                            // default handling still runs.
                            return false
                        }

                    })
                }
            }
            group.groupType == GroupType.Number.name -> {
                items = arrayListOf()
                group.inputItems.forEach {
                    // Only entries with both bounds become items, labelled by their range: bounds
                    // 3 and 3 give 3, and bounds 1 and 5 give 1-5.
                    if (it.minInteger != null && it.maxInteger != null) {
                        val name = when (it.minInteger == it.maxInteger) {
                            true -> it.minInteger.toString()
                            else -> it.minInteger.toString() + "-" + it.maxInteger.toString()
                        }
                        items.add(Item(it.index, name, ""))
                    }
                }
                initSpinner()
            }
            group.groupType == GroupType.Label.name -> {
                findViewById<View>(R.id.group_divider).visibility = View.GONE
            }
        }
    }

    /**
     * Throws when the spinner has no selection, because a null selectedItem cannot be cast to
     * Item.
     */
    fun getSelectedItem(): Item {
        return findViewById<Spinner>(R.id.group_selection).selectedItem as Item
    }

    private fun setSpinnerItems(newItems: MutableList<Item>) {
        // Placeholder at position 0, rendered hidden in the drop-down
        val blank = Item(0, "", "")
        // The check uses Item equality, so an equal placeholder already in the list is not added
        // twice. The list passed in is changed in place.
        if (!newItems.contains(blank)) {
            newItems.add(0, blank)
        }
        spinnerAdapter = ItemSpinnerAdapter(context, R.layout.spinner_item, newItems)
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_item)
        val oldSelectedItem = findViewById<Spinner>(R.id.group_selection).selectedItem
        // Keeps the previous selection if the new list still holds it, and otherwise falls back to
        // the placeholder.
        val indexOfOldSelected = when {
            oldSelectedItem != null && newItems.contains(oldSelectedItem) -> newItems.indexOf(
                oldSelectedItem
            )
            else -> 0
        }
        findViewById<Spinner>(R.id.group_selection).apply {
            adapter = spinnerAdapter
        }
        // Cleared so the listener treats the selection below as programmatic and only sets the
        // flag back.
        notifyOnSelect = false
        findViewById<Spinner>(R.id.group_selection).setSelection(indexOfOldSelected)
    }

    private fun initSpinner() {
        setSpinnerItems(items)
        findViewById<Spinner>(R.id.group_selection).visibility = View.VISIBLE
        findViewById<Spinner>(R.id.group_selection).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (notifyOnSelect) {
                    // Position 0 is the placeholder and is never reported.
                    if (position != 0) {
                        // An out-of-range position is ignored rather than reported.
                        try {
                            userSelectionListener.onUserSelectionMade(
                                group,
                                parent?.adapter?.getItem(position) as Item
                            )
                        } catch (ex: IndexOutOfBoundsException) {
                        }
                    }
                } else {
                    notifyOnSelect = true
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
    }

    /**
     * Narrows a Selection or Number spinner to items whose index lies in any inclusive pair, or
     * shows or hides a Label. A spinner with no selected item is left untouched.
     */
    fun filterByIndexes(indexes: List<Pair<Int, Int>>) {
        when {
            group.groupType == GroupType.Selection.name || group.groupType == GroupType.Number.name ->{
                if (findViewById<Spinner>(R.id.group_selection).selectedItem != null) {
                    val selectedItem = findViewById<Spinner>(R.id.group_selection).selectedItem as Item
                    val uniqueGroups = indexes.toSet()
                    when {
                        // A single distinct pair restores the full item list instead of filtering
                        // by it.
                        uniqueGroups.size == 1 -> {
                            val (first, _) = uniqueGroups.iterator().next()
                            val newItems = items
                            setSpinnerItems(newItems)
                            // With nothing chosen and only one real item besides the placeholder,
                            // that item is selected and, because the flag is set, reported to the
                            // listener.
                            if (selectedItem.index == 0 && newItems.size == 2) {
                                notifyOnSelect = true
                                findViewById<Spinner>(R.id.group_selection).setSelection(1)
                            } else if (selectedItem.index != 0) {
                                val indexOfPreviousSelectedItem = newItems.indexOf(selectedItem)
                                notifyOnSelect = true
                                // indexOf gives -1 when the previous item is missing, which falls
                                // back to the placeholder.
                                val newIndex = if (indexOfPreviousSelectedItem > 0) {
                                    indexOfPreviousSelectedItem
                                } else {
                                    0
                                }
                                findViewById<Spinner>(R.id.group_selection).setSelection(newIndex)
                            }
                        }
                        else -> {
                            visibility = View.VISIBLE
                            val newItems: MutableList<Item> = mutableListOf()
                            // Example: pairs (2,4) and (7,7) keep items with index 2, 3, 4 and 7,
                            // and setSpinnerItems then puts the placeholder back in front.
                            items.forEach { item ->
                                val shouldBeAdded = indexes.any {
                                    item.index >= it.first && item.index <= it.second
                                }
                                if (shouldBeAdded)
                                    newItems.add(item)
                            }
                            setSpinnerItems(newItems)
                        }
                    }
                }
            }
            group.groupType == GroupType.Label.name -> {
                // A Label stays visible only when some pair starts at 0.
                visibility = if (indexes.toSet().any { (start, _) -> start == 0 }) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Selects the spinner row whose item index equals index, reports it to the listener, and shows
     * the row. A negative index hides the row for every group type, while a non-negative index
     * changes nothing for Number and String groups.
     */
    fun setSelectedIndex(index: Int) {
        when {
            group.groupType == GroupType.Selection.name ||
                    group.groupType == GroupType.Label.name -> {
                if (index >= 0) {
                    val selectionAdapter = findViewById<Spinner>(R.id.group_selection).adapter
                    // The result is -1 when there is no adapter or no item with a matching index.
                    val newIndex = if (selectionAdapter == null) -1 else (0 until selectionAdapter.count).indexOfFirst {
                        (selectionAdapter.getItem(it) as Item).index == index
                    }
                    notifyOnSelect = true
                    findViewById<Spinner>(R.id.group_selection).setSelection(newIndex)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            index < 0 -> {
                visibility = View.GONE
            }
        }
    }

    /**
     * Behaves the same as setSelectedIndex.
     */
    fun setSelectedIndexFallback(index: Int) {
        when {
            group.groupType == GroupType.Selection.name ||
                    group.groupType == GroupType.Label.name -> {
                if (index >= 0) {
                    val selectionAdapter = findViewById<Spinner>(R.id.group_selection).adapter
                    val newIndex = if (selectionAdapter == null) -1 else (0 until selectionAdapter.count).indexOfFirst {
                        (selectionAdapter.getItem(it) as Item).index == index
                    }
                    notifyOnSelect = true
                    findViewById<Spinner>(R.id.group_selection).setSelection(newIndex)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            index < 0 -> {
                visibility = View.GONE
            }
        }
    }

    /**
     * Shows the row again and clears it. Spinners get back the full list with the placeholder
     * selected, and the text field is emptied and loses focus.
     */
    fun resetInput() {
        visibility = View.VISIBLE
        when {
            group.groupType == GroupType.Selection.name ||
            group.groupType == GroupType.Number.name -> {
                findViewById<Spinner>(R.id.group_selection).isEnabled = true
                setSpinnerItems(items)
                // Position 0 is the placeholder, which the listener never reports.
                findViewById<Spinner>(R.id.group_selection).setSelection(0)
            }
            group.groupType == GroupType.String.name -> {
                findViewById<EditText>(R.id.group_input).setText(null)
                findViewById<EditText>(R.id.group_input).clearFocus()
            }
        }
    }

    /**
     * Text goes to the listener as an Item with index 1 and an empty name, carrying the typed text
     * in its third field.
     */
    private fun submitInput() {
        userSelectionListener.onUserSelectionMade(
            group,
            Item(1, "", findViewById<EditText>(R.id.group_input).text.toString())
        )
    }

    /**
     * Only the spinner is enabled or disabled. The text field and the layout's own enabled state
     * stay unchanged.
     */
    override fun setEnabled(enabled: Boolean) {
        findViewById<Spinner>(R.id.group_selection).isEnabled = enabled
    }

    /**
     * Renders item names and hides the position 0 placeholder in the drop-down list, while it can
     * still appear as the closed spinner's value.
     */
    private class ItemSpinnerAdapter(context: Context, resource: Int, private val items: List<Item>): ArrayAdapter<Item>(context, resource, items){

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The placeholder row gets a zero-height, gone view so it takes no space in the list.
            val view = if (position == 0) {
                TextView(context).apply {
                    maxHeight = 0
                    visibility = View.GONE
                }
            } else {
                // Other rows are inflated without convertView, so the hidden placeholder view is
                // never reused for a real item.
                super.getDropDownView(position, null, parent).apply {
                    findViewById<TextView>(android.R.id.text1).text = items[position].name
                }
            }

            parent.isVerticalScrollBarEnabled = false
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LinearLayout.inflate(context,
                R.layout.spinner_item,
                null
            )
            // For an out-of-range position the view keeps whatever text it already had.
            try {
                view.findViewById<TextView>(android.R.id.text1).text = items[position].name
            } catch (ex: IndexOutOfBoundsException) {

            }
            return view
        }
    }
}
