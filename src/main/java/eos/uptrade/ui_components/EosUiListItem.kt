/*
 * Builds a configurable list row by reading its styled attributes once in init and assembling
 * child views from them. The end type is read first because it picks which layout to inflate. At
 * most one end control is then added to the right container, and an icon or avatar is added to the
 * left container. Each text property writes through to its TextView and hides that view when the
 * text is null or blank. isChecked routes to the checkbox or switch that matches endType, and the
 * click wrapper flips it before calling the caller's listener. SavedState carries the checked flag
 * because those child controls have state saving turned off.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import eos.uptrade.ui_components.utility.EosUiViewUtilities
import eos.uptrade.ui_components.utility.dpToPx
import eos.uptrade.ui_components.utility.getFraction
import eos.uptrade.ui_components.utility.updateListItemBorder

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A customizable list item component that can display various types of content and controls.
 *
 * The list item can contain:
 * - A headline and optional description
 * - A start icon, start avatar or no icon
 * - An end control (None, label, icon, checkbox, number stepper, progress bar or switch)
 * - Optional subtitles and labels
 * - An optional border
 */
class EosUiListItem @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  companion object {
    const val END_TYPE_NONE = 0
    const val END_TYPE_LABEL = 1
    const val END_TYPE_IMAGE = 2
    const val END_TYPE_SELECTION = 3
    const val END_TYPE_STEPPER = 4
    const val END_TYPE_PROGRESSBAR = 5
    const val END_TYPE_TOGGLE = 6

    /**
     * Headline codes mapped to text appearances in updateTextAppearance; any unknown value falls
     * back to the NORMAL appearance (Title2).
     */
    const val HEADLINE_STYLE_NORMAL = 0
    const val HEADLINE_STYLE_THIN = 1
    const val HEADLINE_STYLE_BIG = 2

    const val START_TYPE_NONE = 0
    const val START_TYPE_ICON = 1
    const val START_TYPE_AVATAR = 2
  }

  /**
   * Listener for the number stepper of an EosUiListItem.
   */
  var numberStepperListener: EosUiNumberStepper.NumberStepperListener? = null

  /**
   * Found by id in whichever layout init inflates, so both layouts must provide these ids.
   */
  private val headlineView: TextView
  private val subtitleView: TextView
  private val subtitleSecondaryView: TextView
  private val labelView: TextView
  private val labelSecondaryView: TextView
  private val descriptionView: TextView
  private val error: TextView

  /** The image displayed at the end of the list item for the image end type. */
  var rightIconView: ImageView? = null
    /**
     * Only created when endType is END_TYPE_IMAGE; stays null for every other end type.
     */
    private set
  private val containerRight: LinearLayout

  /** The icon displayed at the start of the list item. */
  var leftIconView: EosUiIcon? = null
    /**
     * Taken from the layout by id, or created in init for START_TYPE_ICON when the layout has
     * none; it may stay null for other start types.
     */
    private set
  /**
   * Nullable and always used through safe calls, so a layout without this container silently skips
   * adding the icon or avatar.
   */
  private val containerLeft: FrameLayout?

  /** The switch control for toggle end type. */
  var switch: EosUiSwitch? = null
    /**
     * Only created for END_TYPE_TOGGLE.
     */
    private set

  /** The progress bar control for progress end type. */
  var progressBar: EosUiProgressbar? = null
    /**
     * Only found for END_TYPE_PROGRESSBAR, where it comes from the progressbar layout rather than
     * being created in code.
     */
    private set

  /** The number stepper control for stepper end type. */
  var numberStepper: EosUiNumberStepper? = null
    /**
     * Only created for END_TYPE_STEPPER.
     */
    private set

  /** The checkbox control for selection end type. */
  private var checkbox: CheckBox? = null

  /** The avatar component displayed at the start of the list item. */
  var avatarView: EosUiAvatar? = null
    /**
     * Only created for START_TYPE_AVATAR.
     */
    private set

  /** The type of control at the end of the list item. */
  val endType: Int

  /**
   * Position of the end guideline as percentage of full container width.
   * Has no effect.
   */
  @Deprecated("This method has no effect anymore.")
  var endGuidelinePercentage: Float = 0.8f

  /** The type of icon/avatar at the start of the list item. */
  val startType: Int

  /** Whether to display a border around the list item. */
  var hasBorder: Boolean = false
    set(value) {
      // The new value is stored first and also handed directly to the border utility.
      field = value
      updateListItemBorder(this, value)
    }

  /** The error message text. */
  var errorMessage: CharSequence?
    get() = this.error.text
    set(value) {
      error.text = value
      // Null, empty or whitespace-only text hides the view with GONE so it takes no space; for
      // example "  " hides it, while " a" shows it. The other text properties below use the same
      // rule.
      error.visibility = if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /** The main headline text. */
  var headlineText: CharSequence?
    get() = headlineView.text
    set(value) {
      headlineView.text = value
      headlineView.visibility = if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /**
   * Goes through headlineText, so the hide-on-blank rule applies, and getText keeps any styling in
   * the string resource.
   */
  fun setHeadlineTextRes(@StringRes headline: Int) {
    headlineText = context.getText(headline)
  }

  /** The subtitle text. */
  var subtitleText: CharSequence?
    get() = subtitleView.text
    set(value) {
      subtitleView.text = value
      subtitleView.visibility = if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /** The maximum number of lines for subtitle text. */
  var subtitleMaxLines: Int
    get() = subtitleView.maxLines
    set(value) {
      // Only limits lines and leaves visibility alone; init sets a default of 2.
      subtitleView.maxLines = value
    }

  /** The secondary subtitle text. */
  var subtitleSecondary: CharSequence?
    get() = subtitleSecondaryView.text
    set(value) {
      subtitleSecondaryView.text = value
      subtitleSecondaryView.visibility =
        if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /** The maximum number of lines for secondary subtitle text. */
  var subtitleSecondaryMaxLines: Int
    get() = subtitleSecondaryView.maxLines
    set(value) {
      subtitleSecondaryView.maxLines = value
    }

  /** The description text. */
  var description: CharSequence?
    get() = descriptionView.text
    set(value) {
      descriptionView.text = value
      descriptionView.visibility = if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /** The label text. */
  var label: CharSequence?
    get() = labelView.text
    set(value) {
      labelView.text = value
      labelView.visibility = if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /**
   * Secondary label text, shown or hidden with the same blank rule as label.
   */
  var labelSecondary: CharSequence?
    get() = labelSecondaryView.text
    set(value) {
      labelSecondaryView.text = value
      labelSecondaryView.visibility = if (value?.isBlank() == true || value == null) GONE else VISIBLE
    }

  /** The headline text style. */
  @EosUiListItemHeadlineStyle
  var headlineStyle: Int = HEADLINE_STYLE_NORMAL
    set(value) {
      // The field must be stored before updateTextAppearance runs, because that method reads
      // headlineStyle.
      field = value
      updateTextAppearance()
    }

  /** The checked state of the checkbox or switch. */
  var isChecked: Boolean
    get() {
      // Reports false for end types without a checkable control and when the control is null.
      return when (endType) {
        END_TYPE_SELECTION -> checkbox?.isChecked ?: false
        END_TYPE_TOGGLE -> switch?.isChecked ?: false
        else -> false
      }
    }
    set(value) {
      // Setting this is silently ignored for end types other than SELECTION and TOGGLE.
      when (endType) {
        END_TYPE_SELECTION -> checkbox?.isChecked = value
        END_TYPE_TOGGLE -> switch?.isChecked = value
        else -> {}
      }
    }

  /**
   * The checkbox and switch have isSaveEnabled set to false, so their checked state is saved here
   * through isChecked instead.
   */
  override fun onSaveInstanceState(): Parcelable {
    val superState = super.onSaveInstanceState()
    return SavedState(superState, isChecked)
  }

  override fun onRestoreInstanceState(state: Parcelable?) {
    // Any state this class did not create, including null, goes straight to the superclass.
    if (state !is SavedState) {
      super.onRestoreInstanceState(state)
      return
    }

    // The wrapped superclass state is restored first, then the checked flag goes through the
    // isChecked setter, which routes it to the current end control.
    super.onRestoreInstanceState(state.superState)
    isChecked = state.isChecked
  }

  /**
   * The parcel holds the superclass state followed by an int flag, and the Creator reads both back
   * in that same order.
   */
  data class SavedState(val superState: Parcelable?, val isChecked: Boolean) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeParcelable(superState, flags)
      // The flag is written as 1 or 0; on read, any nonzero value counts as checked.
      dest.writeInt(if (isChecked) 1 else 0)
    }

    class Creator : Parcelable.Creator<SavedState> {
      override fun createFromParcel(source: Parcel): SavedState {
        // Reads the superclass state with this class's loader and then the flag, mirroring
        // writeToParcel.
        return SavedState(
          source.readParcelable(SavedState::class.java.classLoader),
          source.readInt() != 0
        )
      }

      override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SavedState> = Creator()
    }
  }

  init {
    // The ripple is set as the foreground, so it draws over the row's content.
    foreground = ContextCompat.getDrawable(context, R.drawable.eos_ui_ripple_drawable_list_item)

    // The local helper functions below close over arr, so each must run before arr.recycle() at
    // the end of init.
    val arr = context.obtainStyledAttributes(
      attrs,
      R.styleable.EosUiListItem,
      defStyleAttr,
      0
    )

    // Only called for START_TYPE_ICON, after leftIconView is guaranteed to exist; every write is
    // null-safe.
    fun initTransitiveIconAttributes() {
      arr.getDrawable(R.styleable.EosUiListItem_eosUiIcon)?.let { leftIconView?.iconDrawable = it }
      val iconType = arr.getInt(
        R.styleable.EosUiListItem_eosUiIconType,
        EosUiIcon.SQUARE
      )
      // A secondary subtitle switches the default SQUARE icon to RECTANGLE
      if (iconType == EosUiIcon.SQUARE
        && !arr.getText(R.styleable.EosUiListItem_eosUiListItemSubtitleSecondary).isNullOrBlank()
      ) {
        leftIconView?.type = EosUiIcon.RECTANGLE
      } else {
        leftIconView?.type = iconType
      }
      arr.getString(R.styleable.EosUiListItem_eosUiIconText)?.let { leftIconView?.text = it }
      arr.getColorStateList(R.styleable.EosUiListItem_eosUiIconTint)?.let {
        leftIconView?.tintColorStateList =
          it
        
      }
      arr.getColorStateList(R.styleable.EosUiListItem_eosUiIconBackgroundTint)
        ?.let { leftIconView?.setBackgroundTintList(it) }
    }

    // The three data attributes are applied in the order icon, image, initials, each overwriting
    // avatarData, so if several are given the initials win.
    fun initTransitiveAvatarAttributes() {
      arr.getDrawable(R.styleable.EosUiListItem_eosUiAvatarIcon)
        ?.let { avatarView?.avatarData = AvatarData.Icon(it) }
      arr.getDrawable(R.styleable.EosUiListItem_eosUiAvatarImage)
        ?.let { avatarView?.avatarData = AvatarData.Image(it) }
      arr.getString(R.styleable.EosUiListItem_eosUiAvatarInitials)
        ?.let { avatarView?.avatarData = AvatarData.Initials(it) }
      arr.getColorStateList(R.styleable.EosUiListItem_eosUiAvatarInitialsTextColor)
        ?.let { avatarView?.initialsTextColor = it }
      arr.getColorStateList(R.styleable.EosUiListItem_eosUiAvatarIconTint)
        ?.let { avatarView?.iconTintColorStateList = it }
      arr.getColorStateList(R.styleable.EosUiListItem_eosUiAvatarBG)
        ?.let { avatarView?.backgroundTintColorStateList = it }

      // Loading defaults to false and is always applied, even without the attribute.
      val isLoading = arr.getBoolean(R.styleable.EosUiListItem_eosUiAvatarLoading, false)
      avatarView?.setIsLoading(isLoading)
    }

    fun initTransitiveStepperAttributes() {
      // Both bounds default to 0, so with no attributes the range is 0..0 and the value becomes 0.
      // The initial value defaults to min and is clamped into range: for min 1, max 5 and initial
      // 9 it becomes 5. A min above max makes coerceIn throw.
      val maxValue = arr.getInt(R.styleable.EosUiListItem_eosUiNumberStepperMaxValue, 0)
      val minValue = arr.getInt(R.styleable.EosUiListItem_eosUiNumberStepperMinValue, 0)
      numberStepper?.maxValue = maxValue
      numberStepper?.minValue = minValue
      numberStepper?.value =
        arr.getInt(R.styleable.EosUiListItem_eosUiNumberStepperInitialValue, minValue)
          .coerceIn(minValue..maxValue)

      // Each value change is mirrored into the start icon's text and then forwarded to
      // numberStepperListener. That property is read on every change, so it can be assigned after
      // construction.
      numberStepper?.setNumberStepperListener(object : EosUiNumberStepper.NumberStepperListener {
        override fun onNumberStepperValueChange(value: Int) {
          leftIconView?.text = value.toString()
          numberStepperListener?.onNumberStepperValueChange(value)
        }
      })
    }

    // Called right after progressBar is looked up from the progressbar layout.
    fun initTransitiveProgressbarAttributes() {
      progressBar?.type = arr.getInt(
        R.styleable.EosUiListItem_eosUiProgressbarType, EosUiProgressbar.SIMPLE
      )
      progressBar?.maximum = arr.getInt(
        R.styleable.EosUiListItem_eosUiProgressbarSteppedMaxSteps, 0
      )
      // SIMPLE replaces the stepped max steps with android:max (default 100). STEPPED sets progress
      // from the stepped progress (default 10). Other types keep the stepped max steps as maximum.
      if (progressBar?.type == EosUiProgressbar.SIMPLE) {
        progressBar?.maximum = arr.getInt(R.styleable.EosUiListItem_android_max, EosUiProgressbar.DEFAULT_VALUE_MAX_SIMPLE)
      } else if (progressBar?.type == EosUiProgressbar.STEPPED) {
        progressBar?.progress = arr.getInt(R.styleable.EosUiListItem_eosUiProgressbarSteppedProgress, 10)
      }
    }

    // Must be read before inflating, because the end type chooses the layout.
    endType = arr.getInt(
      R.styleable.EosUiListItem_eosUiListItemEndType, END_TYPE_NONE
    )
    val layout =
      if (endType == END_TYPE_PROGRESSBAR) R.layout.eos_ui_list_item_progressbar else R.layout.eos_ui_list_item
    // Inflates the layout straight into this ConstraintLayout.
    inflate(context, layout, this)

    headlineView = findViewById(R.id.eos_ui_list_item_headline)
    subtitleView = findViewById(R.id.eos_ui_list_item_subtitle)
    subtitleSecondaryView = findViewById(R.id.eos_ui_list_item_subtitle_secondary)
    labelView = findViewById(R.id.eos_ui_list_item_label)
    labelSecondaryView = findViewById(R.id.eos_ui_list_item_label_secondary)
    descriptionView = findViewById(R.id.eos_ui_list_item_description)
    error = findViewById(R.id.eos_ui_list_item_error)
    containerRight = findViewById(R.id.eos_ui_list_item_container_right)
    containerLeft = findViewById(R.id.eos_ui_list_item_container_left)
    // May be null here if the inflated layout has no icon view; the start-type section below
    // covers START_TYPE_ICON.
    leftIconView = findViewById(R.id.eos_ui_list_item_icon_left)

    // region end control
    when (endType) {
      // A 16dp square image tinted from the eosUiColorGrey300 theme attribute; without an end-icon
      // attribute it is added with no drawable.
      END_TYPE_IMAGE -> {
        rightIconView = ImageView(context, null, 0)
        rightIconView?.let {
          it.setImageDrawable(arr.getDrawable(R.styleable.EosUiListItem_eosUiListItemEndIcon))
          EosUiViewUtilities.setImageTintForAttr(context, R.attr.eosUiColorGrey300, it)
          it.layoutParams = ViewGroup.LayoutParams(
            dpToPx(16, context),
            dpToPx(16, context)
          )
          containerRight.addView(it)
        }
      }

      // The checkbox ignores touches and has no background, so only row clicks flip it through
      // setOnClickListener; its state is saved by SavedState instead.
      END_TYPE_SELECTION -> {
        checkbox = EosUiCheckbox(context)
        checkbox?.let {
          it.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          )
          containerRight.addView(it)
          it.isClickable = false
          it.background = null
          it.isSaveEnabled = false
        }
      }

      // The stepper's own value display is turned off; the start icon shows the value instead,
      // both here and through the listener set in initTransitiveStepperAttributes.
      END_TYPE_STEPPER -> {
        numberStepper = EosUiNumberStepper(context, null, 0)
        numberStepper?.isValueVisible = false
        numberStepper?.layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
        containerRight.addView(numberStepper)
        // Runs before the start-type section, so the icon text seeded below already sees the
        // clamped initial value.
        initTransitiveStepperAttributes()
      }

      END_TYPE_PROGRESSBAR -> {
        progressBar = findViewById(R.id.eos_ui_list_item_progressbar)
        initTransitiveProgressbarAttributes()
      }

      // Set up like the checkbox: not clickable, no background, state saved by SavedState, and
      // toggled by row clicks.
      END_TYPE_TOGGLE -> {
        switch = EosUiSwitch(context, null)
        switch?.let {
          it.isClickable = false
          it.background = null
          it.isSaveEnabled = false
          containerRight.addView(it)
        }
      }
    }
    // endregion

    // region start icon/avatar handling
    startType = arr.getInt(
      R.styleable.EosUiListItem_eosUiListItemStartType, START_TYPE_NONE
    )

    // END_TYPE_NONE and END_TYPE_LABEL add no end control; a label appears only through the label
    // text properties.
    when (startType) {
      START_TYPE_ICON -> {
        // The layout may already supply the icon; one is only created and added when it does not.
        if (leftIconView == null) {
          leftIconView = EosUiIcon(context, null, R.attr.eosUiIconRectangleStyle)
          containerLeft?.addView(leftIconView)
        }
        initTransitiveIconAttributes()
        // Seeds the icon with the stepper's current value, so it matches before any change fires
        // the listener.
        numberStepper?.let {
          leftIconView?.text = it.value.toString()
        }
      }

      // The avatar is created and added, then its attributes are applied, so
      // initTransitiveAvatarAttributes always has a view to write to.
      START_TYPE_AVATAR -> {
        avatarView = EosUiAvatar(context, null, 0)
        containerLeft?.addView(avatarView)
        initTransitiveAvatarAttributes()
      }
    }
    // endregion

    hasBorder = arr.getBoolean(R.styleable.EosUiListItem_eosUiListItemBorder, false)
    // All of these go through the property setters, so blank texts hide their views and the
    // headline style reapplies the text appearance.
    headlineText = arr.getText(R.styleable.EosUiListItem_eosUiListItemHeadline)
    headlineStyle = arr.getInt(R.styleable.EosUiListItem_eosUiListItemHeadlineStyle, HEADLINE_STYLE_NORMAL)
    subtitleText = arr.getText(R.styleable.EosUiListItem_eosUiListItemSubtitle)
    subtitleMaxLines = arr.getInt(R.styleable.EosUiListItem_eosUiListItemSubtitleMaxLines, 2)
    subtitleSecondary = arr.getText(R.styleable.EosUiListItem_eosUiListItemSubtitleSecondary)
    subtitleSecondaryMaxLines =
      arr.getInt(R.styleable.EosUiListItem_eosUiListItemSubtitleSecondaryMaxLines, 2)
    // Read with getString, which drops styling, whereas the other texts use getText.
    description = arr.getString(R.styleable.EosUiListItem_eosUiListItemDescription)
    label = arr.getText(R.styleable.EosUiListItem_eosUiListItemLabel)
    labelSecondary = arr.getText(R.styleable.EosUiListItem_eosUiListItemLabelSecondary)

    // Runs after every control has been created, so each one that exists gets its final
    // visibility.
    updateVisibility()
    // Must be the last use of arr; the local helpers are not called after this point.
    arr.recycle()
  }

  private fun updateTextAppearance() {
    TextViewCompat.setTextAppearance(
      headlineView, when (headlineStyle) {
        HEADLINE_STYLE_THIN -> R.style.EosUiTextAppearance_Title3
        HEADLINE_STYLE_BIG -> R.style.EosUiTextAppearance_Headline1
        else -> R.style.EosUiTextAppearance_Title2
      }
    )
  }

  /**
   * Each end control is visible only when it matches endType, and the left container is shown only
   * for the ICON and AVATAR start types.
   */
  private fun updateVisibility() {
    rightIconView?.visibility =
      if (endType == END_TYPE_IMAGE) VISIBLE else GONE
    checkbox?.visibility =
      if (endType == END_TYPE_SELECTION) VISIBLE else GONE
    numberStepper?.visibility =
      if (endType == END_TYPE_STEPPER) VISIBLE else GONE
    progressBar?.visibility =
      if (endType == END_TYPE_PROGRESSBAR) VISIBLE else GONE

    containerLeft?.visibility = if (startType == START_TYPE_ICON ||
      startType == START_TYPE_AVATAR
    ) VISIBLE else GONE
  }

  /**
   * Even a null listener installs this wrapper, so a click still flips a checkbox or switch before
   * the caller's listener runs, and that listener sees the new isChecked.
   */
  override fun setOnClickListener(listener: OnClickListener?) {
    super.setOnClickListener {
      when (endType) {
        END_TYPE_SELECTION -> {
          isChecked = !checkbox!!.isChecked
        }

        END_TYPE_TOGGLE -> {
          isChecked = !switch!!.isChecked
        }
      }
      listener?.onClick(it)
    }
  }

  /**
   * Enabled state is passed to the stepper, avatar, icon and progress bar. The right container and
   * the switch are dimmed with alpha fractions taken from resources.
   */
  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    numberStepper?.isEnabled = enabled
    avatarView?.isEnabled = enabled
    leftIconView?.isEnabled = enabled
    progressBar?.isEnabled = enabled
    val alpha = context.getFraction(
      if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
    )
    containerRight.alpha = alpha
    switch?.alpha = alpha
  }

  /**
   * Source-only IntDef annotations, used by lint to restrict values; they do not exist at runtime.
   */
  @Retention(AnnotationRetention.SOURCE)
  @IntDef(
    END_TYPE_NONE,
    END_TYPE_LABEL,
    END_TYPE_IMAGE,
    END_TYPE_SELECTION,
    END_TYPE_STEPPER,
    END_TYPE_PROGRESSBAR,
    END_TYPE_TOGGLE
  )
  annotation class EosUiListItemEndTypeDef

  @Retention(AnnotationRetention.SOURCE)
  @IntDef(
    START_TYPE_NONE,
    START_TYPE_ICON,
    START_TYPE_AVATAR
  )
  annotation class EosUiListItemStartTypeDef

  /**
   * Applied to headlineStyle to restrict it to the three HEADLINE_STYLE codes.
   */
  @Retention(AnnotationRetention.SOURCE)
  @IntDef(
    HEADLINE_STYLE_NORMAL,
    HEADLINE_STYLE_BIG,
    HEADLINE_STYLE_THIN
  )
  annotation class EosUiListItemHeadlineStyle
}
