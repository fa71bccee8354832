package com.rennefen.recovery.testing

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import org.robolectric.Shadows.shadowOf

/** What a user does on the way to scan results, shared by the results and preview tests. */
class ResultsUi(private val compose: ComposeTestRule) {
    fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun wait(ms: Long = 20_000, what: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** The results grid. */
    fun grid() = compose.onNode(hasScrollToIndexAction())

    /** Home -> 开始扫描 -> (type) -> pick the folder -> the scan service runs -> results. */
    fun scanFolder(scenario: ActivityScenario<MainActivity>, type: String? = null) {
        wait { shows("隐私保护提示") }
        compose.onNodeWithText("同意并继续").performClick()
        wait { shows("开始扫描") }
        compose.onNodeWithText("开始扫描").performClick()
        wait { shows("选择文件夹并扫描") }
        type?.let { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("选择文件夹并扫描").performScrollTo().performClick()
        var activity: MainActivity? = null
        wait { scenario.onActivity { activity = it }; shadowOf(activity).peekNextStartedActivityForResult() != null }
        ResultsHost.answerFolderPicker(activity!!)
        wait { shadowOf(AndroidHost.app).peekNextStartedService() != null }
        AndroidHost.runStartedServices()
        wait(60_000) { shows("扫描结果") && shows("已完成") }
    }
}
