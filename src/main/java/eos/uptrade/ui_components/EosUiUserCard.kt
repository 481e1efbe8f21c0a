/*
 * Inflates a layout holding an avatar, a headline, a subtitle and an icon, then exposes properties
 * that forward to those child views. The text and icon setters also hide their view on null or
 * empty input, so unused slots collapse. The init block must inflate and look up the children
 * before it reads styled attributes, because those attribute values are applied through the same
 * setters. Enabling or disabling the card is passed on to the avatar.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView

import eos.uptrade.ui_components.utility.dimensionFromAttribute

/**
 * A simple user card displaying an [EosUiAvatar] together with a headline,
 * supporting text and an optional icon. Styled via [R.attr.eosUiUserCardStyle].
 */
class EosUiUserCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiUserCardStyle
) : MaterialCardView(context, attrs, defStyleAttr) {

    private val avatar: EosUiAvatar
    private val headline: TextView
    private val subtitle: TextView
    private val icon: ImageView


    var avatarData: AvatarData
        get() = avatar.avatarData
        set(value) {
            avatar.avatarData = value
        }

    var headlineText: CharSequence?
        get() = headline.text
        set(value) {
            headline.text = value
            // An empty string hides the headline just as null does; setting "Hi" later makes it
            // visible again.
            headline.visibility = if (value.isNullOrEmpty()) GONE else VISIBLE
        }

    var subtitleText: CharSequence?
        get() = subtitle.text
        set(value) {
            subtitle.text = value
            subtitle.visibility = if (value.isNullOrEmpty()) GONE else VISIBLE
        }

    var iconDrawable: Drawable?
        get() = icon.drawable
        set(value) {
            icon.setImageDrawable(value)
            icon.visibility = if (value == null) GONE else VISIBLE
        }

    init {
        View.inflate(context, R.layout.eos_ui_user_card, this)
        avatar = findViewById(R.id.eos_ui_user_card_avatar)
        headline = findViewById(R.id.eos_ui_user_card_headline)
        subtitle = findViewById(R.id.eos_ui_user_card_subtitle)
        icon = findViewById(R.id.eos_ui_user_card_icon)

        elevation = dimensionFromAttribute(context, R.attr.eosUiDimButtonElevation)

        val a = context.obtainStyledAttributes(
            attrs, R.styleable.EosUiUserCard, defStyleAttr, 0
        )
        // If both avatar attributes are present, the image wins because it is assigned second; if
        // neither is present, avatarData is left unchanged.
        a.getDrawable(R.styleable.EosUiUserCard_eosUiAvatarIcon)
            ?.let { avatarData = AvatarData.Icon(it) }
        a.getDrawable(R.styleable.EosUiUserCard_eosUiAvatarImage)
            ?.let { avatarData = AvatarData.Image(it) }
        headlineText = a.getText(R.styleable.EosUiUserCard_eosUiUserCardHeadline)
        subtitleText = a.getText(R.styleable.EosUiUserCard_eosUiUserCardSubtitle)
        // A missing attribute yields null here, which hides the icon.
        iconDrawable = a.getDrawable(R.styleable.EosUiUserCard_eosUiUserCardIcon)
        // The typed array is recycled only after every attribute has been read, since it can't be
        // used afterwards.
        a.recycle()
    }

    /**
     * Sets the optional icon of the card via a drawable resource.
     */
    fun setIconDrawableRes(@DrawableRes drawableRes: Int) {
        iconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        avatar.isEnabled = enabled
    }
}
