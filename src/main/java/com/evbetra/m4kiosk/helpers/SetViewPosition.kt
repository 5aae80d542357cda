package com.evbetra.m4kiosk.helpers

import android.view.View
import android.widget.FrameLayout

/**
 * Places the view inside the root FrameLayout; x, y, w and h are ratios of the screen size sw by sh.
 */
fun View.setViewPosition(x: Float, y: Float, w: Float, h: Float, sw: Int, sh: Int) {
    val params = FrameLayout.LayoutParams((w * sw).toInt(), (h * sh).toInt())
    params.leftMargin = (x * sw).toInt()
    params.topMargin = (y * sh).toInt()
    layoutParams = params
}
