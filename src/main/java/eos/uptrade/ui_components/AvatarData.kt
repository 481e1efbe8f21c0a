/*
 * Describes what an avatar shows: initials text, or an icon or image given either as a drawable
 * resource id or as a possibly null Drawable.
 */
package eos.uptrade.ui_components

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

sealed class AvatarData {
    data class Initials(val text: String) : AvatarData()
    data class IconRes(@DrawableRes val iconRes: Int) : AvatarData()
    data class Icon(val icon: Drawable?) : AvatarData()
    data class ImageRes(@DrawableRes val imageRes: Int) : AvatarData()
    data class Image(val image: Drawable?) : AvatarData()
}
