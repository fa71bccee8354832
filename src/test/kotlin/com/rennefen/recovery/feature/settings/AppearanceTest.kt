/*
 * Checks under Robolectric with native graphics that choosing the light appearance in settings
 * repaints both the Compose page and the activity window, and that the choice still holds when
 * MainActivity is launched again. Setup installs the test providers and stores an accepted privacy
 * record for LEGAL_REVISION before any launch. The background helper samples one page pixel and
 * the window's colour as a pair, so a single comparison covers both layers.
 */
package com.rennefen.recovery.feature.settings

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.MainActivityScenario
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.PagesHost.read
import com.rennefen.recovery.testing.pixel
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
    }

    /** The page background the theme paints, and the window behind it. */
    private fun MainActivityScenario.background(): Pair<Int, Int> {
        // Waiting for idle lets the new theme be drawn before the pixel at (2, 2) is read; the
        // cast expects the decor view's background to be a ColorDrawable and throws otherwise.
        compose.waitForIdle()
        return pixel(2, 2) to read { (it.window.decorView.background as ColorDrawable).color }
    }

    @Test
    fun lightAppearanceIsKeptAcrossARestart() {
        val light = 0xFFFAF6F1.toInt()
        val dark = 0xFF291E19.toInt()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            // A fresh launch must show the dark colour on both the page and the window.
            check(scenario.background() == dark to dark)
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("外观设置").performScrollTo().performClick()
            compose.onNodeWithText("浅色").performClick()
            // Waits, for up to 10 s, until the confirmation is shown and the saving message is
            // gone, so the colours are checked only after the choice is stored.
            compose.waitUntil(10_000) { compose.shows("已使用浅色外观。") && !compose.shows("正在保存设置…") }
            check(scenario.background() == light to light)
        }
        // The first scenario is closed by use before this one starts, so light colours here must
        // come from what was saved.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            check(scenario.read { it.container.controller.state.value.appearance } == Appearance.Light)
            // On failure, the message carries the colour pair that was actually read.
            check(scenario.background() == light to light) { scenario.background() }
        }
    }
}
