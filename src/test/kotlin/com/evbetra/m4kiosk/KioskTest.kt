package com.evbetra.m4kiosk

import android.content.ComponentName
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.kiosk.CrashHandler
import com.evbetra.m4kiosk.kiosk.delayAutoRestart
import com.evbetra.m4kiosk.kiosk.nextAllowedRestartTime
import com.evbetra.m4kiosk.kiosk.openAutoStart
import com.evbetra.m4kiosk.webView.CustomWebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /** Lets queued main and background work run for a while. */
    private fun settle(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idle()
        // Idles before and after sleeping: the first pass runs posted work, the sleep lets
        // background threads post theirs, and the second pass runs what they posted.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitRestart() {
        waitFor { app.peekNextStartedActivity() != null }
        // nextStartedActivity also removes the start that peek saw, so later checks see only newer
        // starts.
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
    }

    /** Plays a page load of the start page (Robolectric plays the callbacks on the next load). */
    private fun pageLoad(view: CustomWebView) {
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        view.loadStart()
    }

    private fun touch(view: CustomWebView) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 300f, 0))

    @Test
    fun stoppingBringsAppBackOnceUnlessDelayed() {
        val c = startApp()
        assertNotEquals(0, c.get().window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        // Runs the init a second time, so the single-restart check below also covers a repeated
        // init.
        c.get().onWindowFocusChanged(true) // init again
        // Drops the start made by setup, so only the restart is counted.
        app.clearNextStartedActivities()
        c.pause().stop()
        awaitRestart()
        settle()
        assertNull(app.nextStartedActivity) // observed once: one restart a stop
        c.restart().resume()
        try {
            // Moves nextAllowedRestartTime ahead, so this stop may start nothing.
            delayAutoRestart()
            c.pause().stop()
            settle()
            assertNull(app.nextStartedActivity)
        } finally {
            // A global value: if it were left set, restarts would stay suppressed in later tests.
            nextAllowedRestartTime = 0
        }
    }

    @Test
    fun crashIsLoggedAndRestarts() {
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Stands in as the previous handler, to show that the crash handler hands the throwable
        // on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        ioc.bind(CrashHandler::class, null) // a new handler replaces the harmless one
        try {
            startApp()
            app.clearNextStartedActivities()
            val e = RuntimeException("boom")
            // Called directly rather than thrown, so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
            awaitRestart()
            assertTrue(ShadowLog.getLogsForTag("CrashHandler").any { it.msg.contains("boom") })
            assertSame(e, handedOn)
        } finally {
            // Restores the JVM-wide handler so that later tests do not run with this one.
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }

    @Test
    fun idleShowsStartPageAgainAndTouchRestartsWait() {
        // idleDelay is in seconds: 1 here, matched by the >= 1000 ms check below.
        startApp("""{"idleDelay":1}""")
        val first = webView
        pageLoad(first) // starts the wait
        // 400 ms into the wait. A touch that did not restart the wait would let the reload come
        // within about 600 ms of the touch.
        settle(400)
        touch(first)
        val touched = System.currentTimeMillis()
        waitFor { webView !== first }
        assertTrue(System.currentTimeMillis() - touched >= 1000)
        // The new view shows the built-in start page, loaded as data.
        assertNotNull(shadowOf(webView).lastLoadDataWithBaseURL)
    }

    @Test
    fun idleDelayZeroDoesNothing() {
        startApp("""{"idleDelay":0}""")
        val first = webView
        pageLoad(first)
        touch(first)
        // Longer than a 1 s delay would need, so any pending reload would already have happened.
        settle(1200)
        assertSame(first, webView)
    }

    @Test
    fun autoStartOpensScreenOnlyWhereOneResolves() {
        startApp()
        app.clearNextStartedActivities()
        runBlocking { openAutoStart() }
        // Nothing resolves yet, so nothing may be started.
        assertNull(app.nextStartedActivity)
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Once the package manager knows this screen, it resolves and is started.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(screen)
        runBlocking { openAutoStart() }
        assertEquals(screen, app.nextStartedActivity.component)
    }
}
