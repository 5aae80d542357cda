package com.evbetra.m4kiosk.managers

import com.evbetra.m4kiosk.helpers.getFragmentActivity
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.webView.webViewsReload

/**
 * Shows the start page again after config idleDelay seconds without a touch or page load; absent
 * or 0 is off.
 */
class IdleManager : IntervalManager("idle") {
    init {
        config.bindLong("idleDelay") { value -> seconds = value ?: 0 }
        getFragmentActivity().lifecycle.addObserver(this)
    }

    override fun onInterval() {
        webViewsReload()
    }
}

fun idleReset() = ioc.resolve<IdleManager>().reset()
