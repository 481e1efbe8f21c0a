/*
 * A ConstraintLayout list item for payment entries that inflates one of five layouts into itself,
 * chosen once from the end-type attribute. The constructor reads the styled attributes, inflates
 * the chosen layout and looks up only the child views that this layout contains, so the rest stay
 * null. It then routes the attribute values through the same properties callers use and finishes
 * with a visibility pass. Because every setter uses null-safe calls, any property whose view is
 * absent from the inflated layout does nothing. Card state and favorite changes apply only to the
 * card type, and the checked state survives recreation through SavedState.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import eos.uptrade.ui_components.utility.colorFromAttr
import eos.uptrade.ui_components.utility.getFraction
import eos.uptrade.ui_components.utility.updateListItemBorder

/**
 * A custom view that represents a list item specifically designed for payment information. It can handle different
 * payment list item types. Each item type corresponds to a different layout, selected by the [type] attribute
 * through the respective constants [CHOICE], [IMAGE], [SMALL], [SMALL_DOUBLE] and [CARD].
 *
 * By default [CHOICE] is represented as the list item type.
 */
class EosUiListItemPayment @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = R.attr.eosUiListItemPaymentStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Defines the type of [EosUiListItemPayment]. This selects the layout that is inflated.
     */
    var type: Int = 0
        /**
         * Assigned only in init, before any layout is inflated; the layout is never rebuilt later,
         * so the type is fixed for the view's lifetime.
         */
        private set

    /**
     * Controls whether the [EosUiListItemPayment] has a border
     */
    var hasBorder: Boolean = false
        set(value) {
            field = value
            // Reapplies the border on every assignment, including the attribute value and the
            // forced true for the card type in init.
            updateListItemBorder(value)
        }

    /**
     * Defines the type of the card state of [EosUiListItemPayment]. This changes the colors of [type] = [CARD].
     */
    var cardState: Int = CARD_STATE_ACTIVE
        set(@EosUiListItemPaymentCardStateDef value) {
            // For any other type the assignment is dropped: the field keeps CARD_STATE_ACTIVE and
            // nothing is restyled.
            if (type == CARD) {
                field = value
                // The checkbox shows only when a favorite exists and the state is not error.
                // An error state, or an item with no favorite, hides it.
                checkbox?.visibility = if (hasFavorite && value != CARD_STATE_ERROR) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // The right icon acts as the error marker here: CARD_STATE_ERROR (6) shows it and
                // CARD_STATE_ACTIVE (5) hides it.
                iconRight?.visibility = if (value == CARD_STATE_ERROR) View.VISIBLE else View.GONE
                description?.setTextColor(
                    context.colorFromAttr(
                        if (value == CARD_STATE_ERROR) {
                            R.attr.eosUiColorError
                        } else {
                            R.attr.eosUiColorFontPrimary
                        }
                    )
                )
                // The progress bar colors follow the same state, so it changes together with the
                // description color.
                progressbarColor(value)
            }
        }

    /**
     * Controls whether [EosUiListItemPayment] has a favorite or not
     */
    var hasFavorite: Boolean = true
        set(value) {
            // Same guard as cardState: on non-card items the value stays true and the checkbox is
            // untouched.
            if (type == CARD) {
                field = value
                checkbox?.visibility = if (value) View.VISIBLE else View.GONE
            }
        }

    /**
     * The progress bar if it exists
     */
    var progressBar: EosUiProgressbarSimple? = null
        private set

    /**
     * These views exist only in some layouts and stay null for the others, which is why every
     * access to them is null-safe.
     */
    private var checkbox: CheckBox? = null
    private var description: TextView? = null
    private var iconRight: ImageView? = null
    /**
     * Read without null checks in the headline text property and in setEnabled, so every layout
     * inflated in init must provide the headline id.
     */
    private val headline: TextView
    private val subtitle: TextView?
    private var headlineDouble: TextView? = null
    val paymentIcon: ImageView?
    var paymentIconDouble: ImageView? = null
        private set

    init {
        // The ripple drawable is set as the foreground, so touch feedback draws over the inflated
        // children.
        foreground = ContextCompat.getDrawable(context, R.drawable.eos_ui_list_item_ripple_drawable)

        // The TypedArray is read by every step below, so recycle is called only once the last
        // value has been read.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiListItemPayment,
            defStyleAttr,
            0
        ).apply {
            // Read before anything else because every later branch depends on it; when the
            // attribute is missing, the item defaults to CHOICE.
            type = getInt(R.styleable.EosUiListItemPayment_eosUiListItemPaymentEndType, CHOICE)
            hasBorder = getBoolean(R.styleable.EosUiListItemPayment_eosUiListItemPaymentBorder, false)

            when (type) {
                CHOICE, IMAGE -> {
                    // CHOICE and IMAGE share one layout and differ only in the end view: CHOICE
                    // shows the checkbox and IMAGE shows the right icon.
                    View.inflate(context, R.layout.eos_ui_list_item_payment, this@EosUiListItemPayment)
                    checkbox = findViewById(R.id.eos_ui_list_item_payment_checkbox)
                    iconRight = findViewById(R.id.eos_ui_list_item_payment_icon_right)
                    checkbox!!.visibility = if (type == IMAGE) View.GONE else View.VISIBLE
                    iconRight!!.visibility = if (type == CHOICE) View.GONE else View.VISIBLE
                }

                SMALL -> {
                    // The small layout has no checkbox, so for this type isChecked always reads
                    // false and writes are ignored.
                    View.inflate(context, R.layout.eos_ui_list_item_payment_small, this@EosUiListItemPayment)
                    iconRight = findViewById(R.id.eos_ui_list_item_payment_small_icon_right)
                }

                SMALL_DOUBLE -> {
                    View.inflate(context, R.layout.eos_ui_list_item_payment_small_double, this@EosUiListItemPayment)
                    // These two views exist only in the double layout, so the double text and
                    // image properties are no-ops for all other types.
                    paymentIconDouble = findViewById(R.id.eos_ui_list_item_payment_icon_double)
                    headlineDouble = findViewById(R.id.eos_ui_list_item_payment_headline_double)

                    headlineDoubleText = getText(R.styleable.EosUiListItemPayment_eosUiListItemPaymentHeadlineDouble)
                    paymentImageDoubleDrawable = getDrawable(R.styleable.EosUiListItemPayment_eosUiListItemPaymentIconDouble)
                }

                CARD -> {
                    View.inflate(context, R.layout.eos_ui_list_item_payment_card, this@EosUiListItemPayment)
                    progressBar = findViewById(R.id.eos_ui_list_item_payment_card_progressbar)
                    description = findViewById(R.id.eos_ui_ticket_progressbar_text)
                    checkbox = findViewById(R.id.eos_ui_list_item_payment_card_checkbox)
                    iconRight = findViewById(R.id.eos_ui_list_item_payment_small_icon_right)

                    // Must run after the progress bar has been found; otherwise the null-safe
                    // calls in the helper would skip it.
                    initTransitiveProgressBarAttributes(this)

                    // The description must already be found, because this setter hides it when the
                    // text is null or blank.
                    descriptionText = getText(R.styleable.EosUiListItemPayment_eosUiListItemPaymentDescription)
                    // Runs after the description, checkbox, right icon and progress bar are found,
                    // and after type is set to CARD, so the setter's guard passes and all styling
                    // applies.
                    cardState = getInt(
                        R.styleable.EosUiListItemPayment_eosUiListItemPaymentCardState,
                        CARD_STATE_ACTIVE
                    )

                    // hasFavorite is true by default
                    hasFavorite = getBoolean(
                        R.styleable.EosUiListItemPayment_eosUiListItemPaymentCardHasFavorite,
                        true
                    )

                    // The card type always has a border -- overrides the attribute
                    hasBorder = true
                }
            }

            // Looked up after the branch, in whichever layout was inflated; subtitle and the
            // payment icon are nullable in case that layout lacks them.
            headline = findViewById(R.id.eos_ui_list_item_payment_headline)
            subtitle = findViewById(R.id.eos_ui_list_item_payment_subtitle)
            paymentIcon = findViewById(R.id.eos_ui_list_item_payment_icon)

            // A missing attribute falls back to an empty string because the headline property does
            // not accept null.
            headlineText = getText(R.styleable.EosUiListItemPayment_eosUiListItemPaymentHeadline) ?: ""
            subtitleText = getText(R.styleable.EosUiListItemPayment_eosUiListItemPaymentSubtitle)
            paymentImageDrawable = getDrawable(R.styleable.EosUiListItemPayment_eosUiListItemPaymentIcon)

            // Runs last so it sees the final type and favorite values.
            updateVisibility()

            recycle()
        }
    }

    var headlineText: CharSequence
        get() = headline.text
        set(value) {
            headline.text = value
        }

    fun setHeadlineTextRes(@StringRes headline: Int) {
        // Resolves the resource and goes through headlineText, so the result matches a direct
        // assignment.
        headlineText = context.resources.getText(headline)
    }

    var subtitleText: CharSequence?
        get() = subtitle?.text
        set(value) {
            subtitle?.text = value
            // Null or blank text hides the subtitle; for example, "  " collapses it and "Visa"
            // shows it.
            subtitle?.isVisible = !value.isNullOrBlank()
        }

    var descriptionText: CharSequence?
        get() = description?.text
        set(value) {
            // Visibility is set before the text, with the same blank rule as the subtitle; only
            // the card layout has a description.
            description?.isVisible = !value.isNullOrBlank()
            description?.text = value
        }

    var headlineDoubleText: CharSequence?
        get() = headlineDouble?.text
        set(value) {
            headlineDouble?.text = value
        }

    fun setHeadlineDoubleTextRes(@StringRes headline: Int) {
        // Unlike the subtitle, the double headline's visibility is never changed here.
        headlineDouble?.text = context.resources.getText(headline)
    }

    var paymentImageDrawable: Drawable?
        get() = paymentIcon?.drawable
        set(value) {
            paymentIcon?.setImageDrawable(value)
        }

    fun setPaymentImageRes(@DrawableRes drawableId: Int) {
        paymentIcon?.setImageResource(drawableId)
    }

    var paymentImageDoubleDrawable: Drawable?
        get() = paymentIconDouble?.drawable
        set(value) {
            paymentIconDouble?.setImageDrawable(value)
        }

    fun setPaymentImageDoubleRes(@DrawableRes drawableId: Int) {
        paymentIconDouble?.setImageResource(drawableId)
    }

    /**
     * Reads false whenever the layout has no checkbox. The setter writes only for CHOICE and CARD,
     * so for IMAGE the hidden checkbox is never updated through this property.
     */
    var isChecked: Boolean
        get() = checkbox?.isChecked ?: false
        set(value) {
            when (type) {
                CHOICE, CARD -> checkbox?.isChecked = value
                else -> {} // no-op
            }
        }

    override fun onSaveInstanceState(): Parcelable {
        // Wraps the parent state together with the current checked flag.
        return SavedState(superState = super.onSaveInstanceState(), isChecked)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // State not produced by this class is passed through to the parent unchanged.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        // The parent gets back the state it produced; the flag is then reapplied through
        // isChecked, so the type rule of that setter still holds.
        super.onRestoreInstanceState(state.superState)
        isChecked = state.isChecked
    }

    private fun initTransitiveProgressBarAttributes(typedArray: TypedArray) {
        // Forwards the android:max and android:progress values given on this item to the progress
        // bar, each defaulting to 0; max is applied first.
        progressBar?.max = typedArray.getInt(R.styleable.EosUiListItemPayment_android_max, 0)
        progressBar?.progress = typedArray.getInt(R.styleable.EosUiListItemPayment_android_progress, 0)
    }

    private fun updateVisibility() {
        progressBar?.visibility = if (type == CARD) View.VISIBLE else View.GONE
        // && binds tighter than ||, so the checkbox shows for CHOICE, or for CARD with a favorite;
        // IMAGE, SMALL, SMALL_DOUBLE and a card without a favorite all hide it.
        checkbox?.visibility = if (type == CHOICE || type == CARD && hasFavorite) View.VISIBLE else View.GONE
    }

    private fun progressbarColor(@EosUiListItemPaymentCardStateDef cardState: Int) {
        // In the error state the track and the progress both use the error color; otherwise the
        // track is grey 500 and the progress uses colorPrimary.
        val backgroundColor = context.colorFromAttr(
            if (cardState == CARD_STATE_ERROR) {
                R.attr.eosUiColorError
            } else {
                R.attr.eosUiColorGrey500
            }
        )
        val progressColor = context.colorFromAttr(
            if (cardState == CARD_STATE_ERROR) {
                R.attr.eosUiColorError
            } else {
                R.attr.colorPrimary
            }
        )
        progressBar?.setProgressBackgroundColorStateList(ColorStateList.valueOf(backgroundColor))
        progressBar?.setProgressColorStateList(ColorStateList.valueOf(progressColor))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Child controls are disabled along with the item so they stop reacting on their own.
        checkbox?.isEnabled = enabled
        iconRight?.isEnabled = enabled
        progressBar?.isEnabled = enabled

        // Dimming uses alpha fractions from resources instead of relying only on the enabled
        // state.
        val alpha = if (enabled) {
            context.getFraction(R.fraction.eos_ui_alpha_enabled)
        } else {
            context.getFraction(R.fraction.eos_ui_alpha_disabled)
        }

        // Only the headline is written directly; the other views are null-safe because the current
        // layout may not contain them.
        headline.alpha = alpha
        subtitle?.alpha = alpha
        paymentIcon?.alpha = alpha
        paymentIconDouble?.alpha = alpha
        iconRight?.alpha = alpha
        checkbox?.alpha = alpha
        headlineDouble?.alpha = alpha
        description?.alpha = alpha
    }

    /**
     * The type values 0 to 4 are compared against the integer read from the end-type attribute;
     * the card states 5 and 6 do not overlap them.
     */
    companion object {
        /**
         * Constant to indicate the [EosUiListItemPayment] with end type CHOICE
         */
        const val CHOICE: Int = 0

        /**
         * Constant to indicate the [EosUiListItemPayment] with end type IMAGE
         */
        const val IMAGE: Int = 1

        /**
         * Constant to indicate the [EosUiListItemPayment] with end type SMALL
         */
        const val SMALL: Int = 2

        /**
         * Constant to indicate the [EosUiListItemPayment] with end type SMALL_DOUBLE
         */
        const val SMALL_DOUBLE: Int = 3

        /**
         * Constant to indicate the [EosUiListItemPayment] with end type Card
         */
        const val CARD: Int = 4

        /**
         * Constant to indicate the [EosUiListItemPayment] with card state CARD_STATE_ACTIVE
         */
        const val CARD_STATE_ACTIVE: Int = 5

        /**
         * Constant to indicate the [EosUiListItemPayment] with card state CARD_STATE_ERROR
         */
        const val CARD_STATE_ERROR: Int = 6
    }

    /**
     * Represents the saved state of the [EosUiListItemPayment] when the view needs to be saved.
     */
    data class SavedState(
        val superState: Parcelable?,
        val isChecked: Boolean
    ) : Parcelable {
        override fun describeContents(): Int {
            // No file descriptors are written, so no content flags are reported.
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The write order here must match the read order in createFromParcel: parent state
            // first, then the flag.
            parcel.writeParcelable(superState, flags)
            // The boolean is stored as an int, 1 for checked and 0 otherwise; reading treats any
            // nonzero value as true.
            parcel.writeInt(if (isChecked) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                // SavedState's own class loader is used to unmarshal the nested parent state.
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(
                        superState = parcel.readParcelable(SavedState::class.java.classLoader),
                        isChecked = parcel.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    // Returns an array of nulls of the requested size, as Parcelable.Creator
                    // expects from this method.
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * To restrict passing invalid values to the [type] property
     *
     * Available values:
     *
     * @see [EosUiListItemPayment.CHOICE]
     * @see [EosUiListItemPayment.IMAGE]
     * @see [EosUiListItemPayment.SMALL]
     * @see [EosUiListItemPayment.SMALL_DOUBLE]
     * @see [EosUiListItemPayment.CARD]
     */
    @Suppress("DEPRECATION")
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [CHOICE, IMAGE, SMALL, SMALL_DOUBLE, CARD])
    annotation class EosUiListItemPaymentTypeDef

    /**
     * To restrict passing invalid values to the [cardState] property
     *
     * Available values:
     *
     * @see [EosUiListItemPayment.CARD_STATE_ACTIVE]
     * @see [EosUiListItemPayment.CARD_STATE_ERROR]
     */
    @Suppress("DEPRECATION")
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [CARD_STATE_ACTIVE, CARD_STATE_ERROR])
    annotation class EosUiListItemPaymentCardStateDef
}
