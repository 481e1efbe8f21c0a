/*
 * Shows up to four avatars from a list of AvatarData as an overlapping row, each child an
 * EosUiAvatar built with default attributes and a border. Every assignment to avatarStack removes
 * the old children and builds new ones, and a list longer than four marks the fourth avatar with a
 * count of the rest.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.isVisible
import eos.uptrade.ui_components.utility.dpToPx
import eos.uptrade.ui_components.utility.getColorStateListFromAttr

@Suppress("MemberVisibilityCanBePrivate")
class EosUiAvatarStack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var avatars =
        mutableListOf<EosUiAvatar>()

    /**
     * Exposes the live backing list, so it reflects the current children after each rebuild.
     */
    val avatarStackViews: List<EosUiAvatar>
        get() = avatars

    init {
        inflate(context, R.layout.eos_ui_avatar_stack_layout, this)
    }

    var avatarStack: List<AvatarData> = listOf()
        set(value) {
            field = value
            updateAvatars(value)
        }

    private fun updateAvatars(avatarStack: List<AvatarData>) {
        // The stack is rebuilt from scratch on every assignment, even for an equal list; the old
        // children are removed before the list is cleared.
        avatars.forEach { removeView(it) }
        avatars.clear()
        val listSize = if (avatarStack.size <= 4) avatarStack.size else 4
        for (i in 0 until listSize) {
            val avatar = EosUiAvatar(context).apply {
                avatarData = avatarStack[i]
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    // Each avatar starts 20dp after the previous one, so the fourth sits at 60dp;
                    // in a FrameLayout, later children are drawn over earlier ones.
                    setMargins(20.dpToPx(context) * i, 0, 0, 0)
                }
                setHasBorder(true)
            }
            avatars.add(avatar)
            addView(avatar)
        }
        if (avatarStack.size > 4) {
            // Seven items show four avatars with "+3" on the fourth; at the default size of 40,
            // the text accessory stays visible with size 22.
            avatars[3].apply {
                accessoryViewType = EosUiAccessoryView.TYPE_TEXT
                accessoryViewText = "+${avatarStack.size - 4}"
                accessoryViewBackgroundTint = context.getColorStateListFromAttr(R.attr.eosUiColorError)
            }
        }
        // An empty list hides the whole stack.
        isVisible = avatarStack.isNotEmpty()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Forwards the state so each avatar applies its own disabled alpha.
        avatars.forEach { it.isEnabled = enabled }
    }
}
