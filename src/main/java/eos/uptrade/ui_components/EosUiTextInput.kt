package eos.uptrade.ui_components

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.InputType
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.EditText
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.Nullable
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.google.android.material.textfield.TextInputLayout
import eos.uptrade.ui_components.utility.getColorStateListFromAttr
import kotlinx.parcelize.Parcelize
import kotlin.ReplaceWith

/**
 * Aggregates the package's shared custom attributes (R.styleable.EosUiTextInput) instead of one
 * named after this class, hence the lint suppression.
 */
@SuppressLint("CustomViewStyleable")
open class EosUiTextInput : TextInputLayout {

    protected var normalEndIcon: Drawable? = null
        set(value) {
            // Skips the redraw when the same drawable is set again.
            if (field == value) return

            field = value
            // In SUCCESS or ERROR the stored icon waits; setupNormalState() applies it on the
            // return to NORMAL.
            if (fieldState == State.NORMAL) {
                val iconColor = getColorStateListFromAttr(context, R.attr.eosUiColorGrey200)
                updateEndIconDrawable(value, iconColor, normalEndIconMode)
            }
        }

    protected open val layoutResource: Int
        @LayoutRes get() = R.layout.eos_ui_input_field_layout

    /**
     * TextInputEndIconMode used for styling the endIcon in the normal state, the default value -1
     * is END_ICON_CUSTOM.
     */
    protected open val normalEndIconMode: Int
        get() = TextInputLayout.END_ICON_CUSTOM

    /**
     * When true, the ERROR state clears the end icon (END_ICON_NONE); when false it keeps the
     * normal icon tinted with the error color.
     */
    protected open val shouldUseErrorIcon: Boolean
        get() = true

    var isMandatory = false
        set(value) {
            if (value == field) return

            field = value
            if (value) {
                ensureMandatoryHintSuffix()
            } else {
                removeMandatoryHintSuffix()
            }
        }

    /**
     * Visual state of the field: normal, success or error.
     */
    var fieldState: State = State.NORMAL
        set(value) {
            // The backing field is assigned before updateState(), so setupErrorState() assigning
            // error re-enters setError() while the state already reads ERROR and does not recurse.
            if (field == value) return

            field = value
            updateState(value)
        }

    var maxLines: Int
        get() = editText.maxLines
        set(maxLines) {
            // Values of 1 or less, including 0 and negatives, make the field single-line.
            editText.isSingleLine = maxLines <= 1
            editText.maxLines = maxLines
        }

    var text: CharSequence?
        get() = editText.text
        set(text) {
            editText.setText(text)
        }

    // Posted runnable that applies a pending end icon change.
    private var applyEndIconRunnable: Runnable? = null
    private var internalEndIconOnClickListener: OnClickListener? = null
    private var normalEndIconOnClickListener: OnClickListener? = null
    private var endIconModeOnClickListener: OnClickListener? = null
    private var isChangingEndIconMode = false
    private var isSettingIconMode = false

    enum class State { NORMAL, SUCCESS, ERROR }

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = R.attr.eosUiTextInputStyle
    ) : super(context, attrs, defStyle) {
        // Must run before any editText access, since getEditText() throws when no EditText is
        // attached.
        inflate(context, layoutResource, this)

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiTextInput,
            defStyle,
            0
        )

        maxLines = typedArray.getInt(R.styleable.EosUiTextInput_eosUiTextInputMaxLines, 1)

        var inputType = 0
        if (maxLines > 1) {
            // Multi-line flags are OR-ed with the inputType attribute (default TYPE_CLASS_TEXT) so
            // the keyboard can enter line breaks.
            inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
        }

        // Attribute values: 0 NORMAL, 1 SUCCESS, 2 ERROR; anything else falls back to NORMAL.
        fieldState = when (typedArray.getInteger(R.styleable.EosUiTextInput_eosUiTextInputStates, 0)) {
            1 -> State.SUCCESS
            2 -> State.ERROR
            else -> State.NORMAL
        }

        editText.setText(typedArray.getString(R.styleable.EosUiTextInput_eosUiTextInputText))
        editText.inputType =
            (inputType or typedArray.getInt(R.styleable.EosUiTextInput_android_inputType, InputType.TYPE_CLASS_TEXT))

        // Set before the hint so the overridden setHint() appends the "*" suffix to the hint from
        // XML.
        isMandatory = typedArray.getBoolean(R.styleable.EosUiTextInput_eosUiTextInputIsMandatory, false)

        typedArray.getText(R.styleable.EosUiTextInput_eosUiTextInputHintText)?.let {
            hint = it
        }
        helperText = typedArray.getString(R.styleable.EosUiTextInput_eosUiTextInputHelperText)
        typedArray.getString(R.styleable.EosUiTextInput_eosUiTextInputErrorText)?.let {
            error = it
        }

        typedArray.recycle()

        // Hide the EditText's own hint text.
        editText.setHintTextColor(Color.TRANSPARENT)

        ViewCompat.setAccessibilityDelegate(
            editText,
            object : TextInputLayout.AccessibilityDelegate(this) {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)

                    // Check if the field is set to be mandatory. If it is add the content description 'mandatory".
                    if (isMandatory) {
                        // Example: hint "Name*" becomes "Name, " followed by the mandatory
                        // description; without a hint only the description is used.
                        info.hintText = StringBuilder().apply {
                            info.hintText?.let {
                                // Remove "*" from hint text and add mandatory tag description to it.
                                append(it.removeSuffix("*"))
                                append(", ")
                            }
                            append(
                                ContextCompat.getString(
                                    context,
                                    R.string.eos_ui_content_description_text_input_mandatory,
                                )
                            )
                        }.toString()

                        // While the hint stands in for empty text, the text is replaced too so
                        // both read the same.
                        if (info.isShowingHintText) {
                            info.text = info.hintText
                        }
                    }
                }
            }
        )
    }

    /**
     * Listeners passed in while super.setEndIconMode() runs are kept as the mode's listener; the
     * internal dispatcher is then reinstalled so every click goes through it.
     */
    override fun setEndIconMode(endIconMode: Int) {
        isSettingIconMode = true
        super.setEndIconMode(endIconMode)
        isSettingIconMode = false

        internalEndIconOnClickListener?.let {
            super.setEndIconOnClickListener(it)
        }
    }

    /**
     * Dispatches the [onClick] event to the user in case the state is [State.NORMAL] and the user
     * set an [OnClickListener] to the end icon.
     * Here you can define an action that you want to occur if a user clicks on the endIcon,
     * this doesn't include clicks handled by the listener of the endIconMode.
     */
    protected open fun dispatchNormalEndIconClick(view: View) {
        normalEndIconOnClickListener?.onClick(view)
    }

    // Returns the attached EditText; fails if none is attached.
    override fun getEditText() : EditText {
        // Throws NullPointerException if no EditText is attached.
        return super.getEditText()!!
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        // Saves only this view, not its children; the text is carried in SavedState instead.
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun onSaveInstanceState(): Parcelable {
        return SavedState(super.onSaveInstanceState(), editText.text)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Foreign state is handed to the superclass unchanged.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)
        editText.setText(state.text)
    }

    override fun setError(@Nullable errorText: CharSequence?) {
        super.setError(errorText)
        // Any non-null text, even "", switches to ERROR.
        if (errorText != null) {
            // Avoid redundant function call
            if (fieldState != State.ERROR) {
                fieldState = State.ERROR
            }
        } else {
            // Only apply the NORMAL state if we are currently in the ERROR state
            if (fieldState == State.ERROR) {
                fieldState = State.NORMAL
            }
        }
    }

    /**
     * Never forwards the given listener to the superclass; clicks reach it through
     * internalEndIconOnClickListener, which is installed instead.
     */
    override fun setEndIconOnClickListener(@Nullable endIconOnClickListener: OnClickListener?) {
        ensureInternalEndIconClickHandling()
        super.setEndIconOnClickListener(internalEndIconOnClickListener)
        if (!isSettingIconMode) {
            normalEndIconOnClickListener = endIconOnClickListener
        } else {
            endIconModeOnClickListener = endIconOnClickListener
        }
    }

    @Deprecated(
        message = "Please do not use this directly for the EosUiTextInput.",
        replaceWith = ReplaceWith("Please use Custom View: [EosUiSearchField] to show an EndIcon")
    )
    override fun setEndIconDrawable(@DrawableRes resId: Int) {
        // Do Nothing use the endIcon from the TextInputLayout or our [EosUiSearchField]
    }

    @Deprecated(
        message = "Please do not use this directly for the EosUiTextInput.",
        replaceWith = ReplaceWith("Please use Custom View: [EosUiSearchField] to show an EndIcon")
    )
    override fun setEndIconDrawable(@Nullable endIconDrawable: Drawable?) {
        // Do Nothing use the endIcon from the TextInputLayout or our [EosUiSearchField]
    }

    protected fun ensureInternalEndIconClickHandling() {
        if (internalEndIconOnClickListener == null) {
            // The mode's listener wins; the normal listener runs only when no mode listener exists
            // and the state is NORMAL.
            internalEndIconOnClickListener = OnClickListener {
                endIconModeOnClickListener?.onClick(it)
                if (endIconModeOnClickListener == null && fieldState == State.NORMAL) {
                    dispatchNormalEndIconClick(it)
                }
            }
        }
    }

    private fun updateState(fieldState: State) {
        isErrorEnabled = fieldState == State.ERROR
        when (fieldState) {
            State.NORMAL -> setupNormalState()
            State.SUCCESS -> setupSuccessState()
            State.ERROR -> setupErrorState()
        }
    }

    private fun setupNormalState() {
        // Restore drawable and endIconMode
        val iconColor = getColorStateListFromAttr(context, R.attr.eosUiColorGrey200)
        updateEndIconDrawable(normalEndIcon, iconColor, normalEndIconMode)
    }

    private fun setupSuccessState() {
        val successIcon = ContextCompat.getDrawable(
            context,
            R.drawable.eos_ui_ic_checkmark_border
        )
        val iconColor = getColorStateListFromAttr(context, R.attr.eosUiColorSuccess)
        updateEndIconDrawable(successIcon, iconColor, TextInputLayout.END_ICON_CUSTOM)
    }

    private fun setupErrorState() {
        if (error.isNullOrEmpty()) {
            // A blank message keeps the error state visible when no error text was given.
            error = " "
        }

        if (shouldUseErrorIcon) {
            updateEndIconDrawable(null, null, TextInputLayout.END_ICON_NONE)
        } else {
            val iconColor = getColorStateListFromAttr(context, R.attr.eosUiColorError)
            updateEndIconDrawable(normalEndIcon, iconColor, normalEndIconMode)
        }
    }

    /**
     * Updates the endIcon drawable directly when the endIconMode stays the same and no change of the
     * endIconMode is pending.
     *
     * Otherwise the endIconMode is first reset to END_ICON_NONE and the new endIconMode, drawable
     * and iconColor are applied in a posted runnable.
     */
    private fun updateEndIconDrawable(
        endIconDrawable: Drawable?,
        iconColor: ColorStateList?,
        iconMode: Int
    ) {
        // A pending mode change forces the posted path too, so calls are applied in order.
        if (!isChangingEndIconMode && endIconMode == iconMode) {
            internalUpdateEndIcon(endIconDrawable, iconColor)
        } else {
            // Cancels an earlier pending change so only the latest request is applied.
            removeCallbacks(applyEndIconRunnable)
            isChangingEndIconMode = true
            // first, clear the current end icon
            endIconMode = TextInputLayout.END_ICON_NONE
            applyEndIconRunnable = Runnable {
                applyNewEndIcon(endIconDrawable, iconColor, iconMode)
                isChangingEndIconMode = false
            }
                .also {
                    post(it)
                }
        }
    }

    /**
     * Handles the update of endIconMode and drawable
     *
     * Checks if the drawable that needs to be drawn is null, which means no drawable is needed
     * and sets the endIconMode without any drawable by using END_ICON_NONE.
     * Otherwise, the endIconMode gets set to the desired iconMode (e.g. END_ICON_CLEAR_TEXT, or
     * END_ICON_DROPDOWN_MENU) while the drawable and iconColor get applied in the internalUpdateEndIcon()
     */
    private fun applyNewEndIcon(
        drawable: Drawable?,
        iconColor: ColorStateList?,
        iconMode: Int
    ) {
        // A null drawable always ends in END_ICON_NONE, whatever mode was requested.
        endIconMode = if (drawable == null) TextInputLayout.END_ICON_NONE else iconMode
        internalUpdateEndIcon(drawable, iconColor)
    }

    private fun internalUpdateEndIcon(drawable: Drawable?, iconColor: ColorStateList?) {
        // Calls the superclass because this class's setEndIconDrawable overrides ignore their
        // argument.
        super.setEndIconDrawable(drawable)

        // Cleared first so a null iconColor leaves the icon untinted instead of keeping the
        // previous state's tint.
        setEndIconTintList(null)
        if (iconColor != null) {
            setEndIconTintList(iconColor)
        }
    }

    override fun setHint(hint: CharSequence?) {
        super.setHint(hint)

        if (isMandatory) {
            ensureMandatoryHintSuffix()
        }
    }

    /**
     * Idempotent: "Name" becomes "Name*", and "Name*" stays as is. Uses super.setHint() to avoid
     * re-entering the override; a null hint is left alone.
     */
    private fun ensureMandatoryHintSuffix() {
        hint?.let {
            if (!it.endsWith("*")) {
                super.setHint("$it*")
            }
        }
    }

    /**
     * Removes one trailing "*"; a null hint is left alone.
     */
    private fun removeMandatoryHintSuffix() {
        hint?.let {
            if (it.endsWith("*")) {
                super.setHint(it.removeSuffix("*"))
            }
        }
    }

    @Parcelize
    data class SavedState(
        val superState: Parcelable?,
        val text: CharSequence?
    ) : Parcelable
}
