/*
 * On focus, swaps the button's background for a solid colour; on losing focus, puts back the
 * drawable captured at construction. A background set after construction is therefore replaced by
 * that earlier one, and a null button makes both branches do nothing.
 */
package com.zenvizo.xtreamproiptv.utils

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.reverse.streamplay.R

/** Makes the focused button stand out for remote-control use, and restores it when focus leaves. */
class ButtonFocusListener(private val button: Button?, private val context: Context) : View.OnFocusChangeListener {
    private val normalBackground = button?.background

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            button?.setBackgroundColor(ContextCompat.getColor(context, R.color.focused_button))
        } else {
            button?.background = normalBackground
        }
    }
}
