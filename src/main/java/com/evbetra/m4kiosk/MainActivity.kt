package com.evbetra.m4kiosk

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.initPermissions
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.setActivity
import com.evbetra.m4kiosk.kiosk.CrashHandler
import com.evbetra.m4kiosk.kiosk.KioskManager
import com.evbetra.m4kiosk.managers.RemoteManager
import com.evbetra.m4kiosk.managers.config
import com.evbetra.m4kiosk.webView.webViewsReload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Single activity hosting the kiosk UI; it registers itself and its root view with ioc so other
 * components can reach them.
 */
class MainActivity : FragmentActivity() {

    private val logger = getLogger("MainActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.info("onCreate")

        // Must run before any ioc.resolve below, since resolved services may need the activity.
        setActivity(this)
        val crashHandler = ioc.resolve<CrashHandler>()

        val rootFrameLayout = FrameLayout(this)
        rootFrameLayout.id = View.generateViewId()
        rootFrameLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Blue fills the screen until web content covers it.
        rootFrameLayout.setBackgroundColor(Color.BLUE)
        setContentView(rootFrameLayout)
        // Bound so other components can add views into this root container.
        ioc.bind<FrameLayout>(rootFrameLayout)

        logger.info("initPermissions")
        initPermissions(this)

        logger.info("onCreate bind")
        // Setup runs on the main thread but after onCreate returns, so config.load can suspend
        // without blocking layout.
        CoroutineScope(Dispatchers.Main).launch {
            initApp()
        }
    }

    private suspend fun initApp() {
        logger.info("initApp")
        logger.debug("initApp load")
        // Config is loaded first; the receiver, kiosk and remote managers are initialised only
        // after it.
        config.load()
        logger.debug("initApp register")
        val mediaEventReceiver = ioc.resolve<MediaEventReceiver>()
        mediaEventReceiver.register()

        val kioskManager = ioc.resolve<KioskManager>()
        // Also re-run on every focus gain, so init must tolerate repeated calls.
        kioskManager.init()

        val remoteManager = ioc.resolve<RemoteManager>()
        remoteManager.init()

        webViewsReload()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        logger.debug("onKeyUp keyCode=$keyCode")
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        logger.debug("onKeyDown keyCode=$keyCode")

        return super.onKeyDown(keyCode, event)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus re-applies kiosk mode, e.g. after a system dialog or another app took
        // the screen.
        if (hasFocus) {
            val kioskManager = ioc.resolve<KioskManager>()
            kioskManager.init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with register in initApp; if onDestroy runs before initApp reached register,
        // unregister does nothing.
        val mediaEventReceiver = ioc.resolve<MediaEventReceiver>()
        mediaEventReceiver.unregister()
    }

}
