/*
 * A compound view that inflates a layout holding an avatar stack, a title and an icon, and maps
 * each one to a property that writes straight into the matching child view. Setting the title or
 * the icon also sets that view's visibility. Init has to find the child views before it reads the
 * styled attributes, because it applies those values through the same setters.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

class EosUiBadgeAvatar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiBadgeAvatarStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var avatarStack: EosUiAvatarStack
    private val title: TextView
    private val icon: ImageView

    var passengers: List<AvatarData>
        get() = avatarStack.avatarStack
        set(value) {
            // This view has no field of its own for passengers, so the getter reads the value back
            // from the stack's property.
            avatarStack.avatarStack = value
        }

    var titleText: CharSequence?
        get() = title.text
        set(value) {
            title.text = value
            // A null or empty title gives GONE. A title of "  " stays visible, because only
            // emptiness is checked here and not blankness.
            title.isVisible = !value.isNullOrEmpty()
        }

    var iconDrawable: Drawable?
        get() = icon.drawable
        set(value) {
            icon.setImageDrawable(value)
            // A null drawable hides the icon, and any non-null drawable shows it.
            icon.isVisible = value != null
        }


    init {
        inflate(context, R.layout.eos_ui_badge_avatar, this)
        avatarStack = findViewById(R.id.eos_ui_badge_avatar_avatar_stack)
        title = findViewById(R.id.eos_ui_badge_avatar_title)
        icon = findViewById(R.id.eos_ui_badge_avatar_icon)

        context.obtainStyledAttributes(attrs, R.styleable.EosUiBadgeAvatar, defStyleAttr, 0)
            .apply {
                titleText = getText(R.styleable.EosUiBadgeAvatar_eosUiBadgeAvatarTitle)
                iconDrawable = getDrawable(R.styleable.EosUiBadgeAvatar_eosUiBadgeAvatarIcon)
                // The array is recycled only after both reads. It must not be read after
                // recycle().
                recycle()
            }
    }

    fun setIconDrawableRes(@DrawableRes drawableRes: Int) {
        // An id that cannot be resolved makes getDrawable throw, so it does not fall through to a
        // hidden icon.
        iconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }
}
