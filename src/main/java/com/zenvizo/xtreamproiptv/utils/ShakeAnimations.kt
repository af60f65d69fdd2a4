/*
 * Builds a small horizontal shake for views, sized in density-independent pixels.
 */
package com.zenvizo.xtreamproiptv.utils

import android.content.Context
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

object ShakeAnimations {
    /** A short sideways shake, 10 dp each way, three times. */
    fun getAnimation(context: Context): Animation {
        // Converts dp to pixels, so density 2 gives 20 px. CycleInterpolator(3f) runs a sine over
        // the 300 ms, so each 100 ms cycle reaches +20 and −20 px and ends back at 0.
        val distance = 10 * context.resources.displayMetrics.density
        return TranslateAnimation(0f, distance, 0f, 0f).apply {
            duration = 300
            interpolator = CycleInterpolator(3f)
        }
    }
}
