/*
 * Runs the whole app once under Robolectric against locally started backend and help-desk servers,
 * so it can be started and seen without a device. The servers start before any Android code and
 * pass their addresses to the app through system properties. The finally block shuts both down
 * even when the launch or the wait fails.
 */
package com.rennefen.recovery

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.stubs.helpdesk.HelpDeskServer
import com.rennefen.recovery.testing.AndroidHost
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program (README: `mvn -B test -Dtest=StartProgram`): brings up the stand-ins on
 * loopback, points the app's settings at them, launches MainActivity as Android would, accepts
 * the consent prompt and writes what shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @get:Rule val compose = AndroidHost.composeRule()

    @Test
    fun start() {
        val backend = BackendServer(wechatAppId = "wx-recovery-local")
        // start returns the address the app is pointed at; the server and the app are given the
        // same WeChat app id.
        System.setProperty("recovery.backend.baseUrl", backend.start())
        System.setProperty("recovery.wechat.appId", "wx-recovery-local")
        val helpDesk = HelpDeskServer()
        System.setProperty("recovery.helpdesk.server", helpDesk.start())
        try {
            AndroidHost.installProviders()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(10_000) { compose.onAllNodesWithText("同意并继续").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("同意并继续").performClick()
                compose.waitForIdle()
                // The start.screenshot system property can change the output file.
                scenario.onActivity { AndroidHost.screenshot(it, File(System.getProperty("start.screenshot", "target/start.png"))) }
            }
        } finally {
            backend.shutdown()
            helpDesk.shutdown()
        }
    }
}
