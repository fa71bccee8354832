package com.rennefen.recovery.preview

import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ResultsHost
import com.rennefen.recovery.testing.ResultsUi
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = ResultsUi(compose)

    @Before fun host() {
        ResultsHost.freshProcess()
        AndroidHost.installProviders()
        ResultsHost.installStorage()
    }

    @Test
    fun photoPreviewIsSecureAndWatermarkedForNonMembers() {
        ResultsHost.photo("p1.jpg", 1_709_294_400_000L, 64, 48)
        ResultsHost.photo("p2.jpg", 1_709_294_401_000L, 64, 48)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.scanFolder(scenario)
            ui.wait { runCatching { ui.grid().performScrollToNode(hasContentDescription("照片 p1.jpg")) }.isSuccess }
            compose.onNodeWithContentDescription("照片 p1.jpg").performClick()
            ui.wait { ui.shows("照片预览") && ui.shows("普通预览 · 照片含水印，视频前 5 秒") }
            // The photo is decoded and drawn under the watermark, in a window kept from screenshots.
            ui.wait { compose.onAllNodesWithText("照片视频恢复 · 预览", useUnmergedTree = true).fetchSemanticsNodes().size >= 10 }
            ui.wait { ui.shows("2 / 2") || ui.shows("1 / 2") }
            ui.wait { !ui.shows("正在读取预览") }
            val window = ShadowDialog.getLatestDialog().window!!
            check(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/preview.png")) }
        }
    }
}
