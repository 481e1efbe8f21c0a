/*
 * A text input that shows a tinted search icon at its end while the text is blank, and a delete
 * icon once non-blank text is present if the delete button is enabled. Init loads both icons and
 * the delete flag from style attributes, then a text watcher recomputes the icon after every edit
 * and can reset the field state. A click on the end icon clears the text while it is deletable;
 * otherwise the click goes to the base class.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import eos.uptrade.ui_components.utility.colorFromAttr

class EosUiSearchField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiSearchFieldStyle
) :
    EosUiTextInput(context, attrs, defStyleAttr) {

    /**
     * Tinted grey when assigned. It becomes the end icon only while the text is not deletable, so
     * a change made while text is present shows once the text is cleared.
     */
    var iconSearch: Drawable? = null
        set(value) {
            if (field != value) {
                field = value
                field?.setTint(colorFromAttr(context, R.attr.eosUiColorGrey200))
                if (!isTextDeletable()) normalEndIcon = value
            }
        }

    /**
     * Tinted grey when assigned. It becomes the end icon only while the text is deletable.
     */
    var iconDelete: Drawable? = null
        set(value) {
            if (field != value) {
                field = value
                field?.setTint(colorFromAttr(context, R.attr.eosUiColorGrey200))
                if (isTextDeletable()) normalEndIcon = value
            }
        }

    private var deleteButtonEnabled: Boolean = true

    /**
     * Any change recomputes the icon at once. When this is false, the search icon stays even with
     * text present, and icon clicks go to the base handler.
     */
    private fun setDeleteButtonEnabled(enabled: Boolean) {
        if (deleteButtonEnabled != enabled) {
            deleteButtonEnabled = enabled
            updateEndIcon()
        }
    }

    /**
     * Reset up the states to [State.NORMAL] when the search text is blank.
     */
    var resetToNormalWhenBlank: Boolean = true

    init {
        editText!!.inputType = InputType.TYPE_CLASS_TEXT

        context.obtainStyledAttributes(attrs, R.styleable.EosUiSearchField, defStyleAttr, 0).apply {
            iconSearch = ContextCompat.getDrawable(
                context,
                getResourceId(R.styleable.EosUiSearchField_eosUiSearchIcon, R.drawable.eos_ui_ic_search)
            )
            iconDelete = ContextCompat.getDrawable(context, getResourceId(R.styleable.EosUiSearchField_eosUiCloseIcon, R.drawable.eos_ui_ic_close))
            // The flag already defaults to true, so only a false attribute triggers updateEndIcon.
            // Both icons are loaded before this call.
            setDeleteButtonEnabled(getBoolean(R.styleable.EosUiSearchField_eosUiDeleteButtonEnabled, true))
            recycle()
        }

        editText!!.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Blank includes whitespace only, so typing "  " resets the state and keeps
                    // the search icon.
                    if (resetToNormalWhenBlank && (s == null ||s.isBlank())) fieldState = State.NORMAL
                    updateEndIcon()
                }

                override fun afterTextChanged(s: Editable?) = Unit
            }
        )

        ensureInternalEndIconClickHandling()
    }

    // ---- EndIcon Handling

    private fun updateEndIcon() {
        normalEndIcon = if (isTextDeletable()) iconDelete else iconSearch
    }

    override fun dispatchNormalEndIconClick(v: View) {
        // Clearing fires onTextChanged, which swaps the icon back to search.
        if (isTextDeletable()) editText!!.text!!.clear() else super.dispatchNormalEndIconClick(v)
    }

    /**
     * Whitespace-only text is not deletable.
     */
    private fun isTextDeletable() = deleteButtonEnabled && editText!!.text!!.isNotBlank()

}
