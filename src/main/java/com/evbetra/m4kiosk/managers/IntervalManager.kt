/*
 * Runs one delayed callback a set number of seconds after it is armed, and ties that countdown to
 * an Android lifecycle. Setting seconds or calling reset cancels any pending Timer and starts a
 * new one-shot one, while pause and destroy cancel it. Resume restarts the full delay from zero,
 * so the callback only fires after an uninterrupted stretch of that length.
 */
package com.evbetra.m4kiosk.managers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.evbetra.m4kiosk.helpers.getLogger

import java.util.Timer
import java.util.TimerTask

abstract class IntervalManager(val name: String) : DefaultLifecycleObserver {
    private val logger = getLogger("interval:" + name)

    /**
     * Each assignment restarts the countdown, even if the value is unchanged; zero or a negative
     * value leaves no timer running.
     */
    var seconds: Long = 0
        set(value) {
            field = value
            reset()
        }

    abstract fun onInterval()

    private var timer: Timer? = null

    fun cancel() {
        logger.debug("cancel")

        timer?.cancel()
        timer = null
    }

    fun reset() {
        logger.debug("reset")

        cancel()

        if (seconds > 0) {
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer's own background thread, not the main thread.
                        onInterval()
                    }
                }, seconds * 1000)
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        logger.debug("onPause")
        cancel()
    }

    override fun onResume(owner: LifecycleOwner) {
        logger.debug("onResume")
        reset()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        logger.debug("onDestroy")
        cancel()
    }
}
