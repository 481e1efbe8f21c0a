/*
 * Contract that lets the progressbar container swap inner bars and push max, progress and tints to
 * them.
 */
package eos.uptrade.ui_components

import android.content.res.ColorStateList
import android.view.View

interface EosUiProgressbarInterface {
    fun getView(): View
    fun setProgress(progress: Int)
    fun setMax(maxValue: Int)
    fun setProgressColorStateList(colorList: ColorStateList?)
    fun setProgressBackgroundColorStateList(colorList: ColorStateList?)
}
