package com.evbetra.m4kiosk.kiosk

import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evbetra.m4kiosk.helpers.getFragmentActivity
import com.evbetra.m4kiosk.helpers.getLogger

/**
 * Keeps the screen on, hides the system bars and brings the app back when it leaves the foreground.
 */
class KioskManager : DefaultLifecycleObserver {
    private val logger = getLogger("KioskManager")

    fun init() {
        logger.info("init")
        val activity = getFragmentActivity()
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // A lifecycle keeps each observer once, so repeated calls observe the activity once.
        activity.lifecycle.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        logger.info("onStop")
        startApplication()
    }
}
