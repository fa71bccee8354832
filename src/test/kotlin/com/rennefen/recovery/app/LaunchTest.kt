/*
 * Checks that the first start of MainActivity shows the privacy notice and that accepting it leads
 * to Home. It also checks that the choice persists, so a second launch in the same test opens Home
 * without the notice.
 */
package com.rennefen.recovery.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() = AndroidHost.installProviders()

    @Test
    fun launcherAsksForConsentThenShowsHome() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("隐私保护提示")
            compose.onNodeWithText("同意并继续").performClick()
            // Allows up to 10 seconds for the notice to close and the Home title to appear.
            compose.waitUntil(10_000) { !compose.shows("隐私保护提示") && compose.shows("照片视频恢复") }
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/home.png")) }
        }
        // Consent is kept: a new start goes straight to Home.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor("照片视频恢复")
            check(!compose.shows("隐私保护提示"))
        }
    }
}
