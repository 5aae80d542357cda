package com.evbetra.m4kiosk.helpers

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val MESSAGE_TAG = "m4kMessage"

/**
 * Shows the message over the page in the root FrameLayout; an empty message removes it.
 */
fun showMessage(message: String) {
    getLogger("showMessage").info("message=$message")
    CoroutineScope(Dispatchers.Main).launch {
        val container = ioc.resolve<FrameLayout>()
        container.findViewWithTag<View>(MESSAGE_TAG)?.let { container.removeView(it) }
        if (message.isEmpty()) return@launch
        val textView = TextView(container.context)
        textView.tag = MESSAGE_TAG
        textView.text = message
        textView.textSize = 24f
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.WHITE)
        textView.setBackgroundColor(0xCC000000.toInt())
        textView.setPadding(32, 32, 32, 32)
        container.addView(textView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }
}
