package com.rennefen.recovery.results

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ResultsHost
import com.rennefen.recovery.testing.ResultsUi
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultsTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        ResultsHost.freshProcess()
        AndroidHost.installProviders()
        ResultsHost.installStorage()
    }

    @After fun leave() = ResultsHost.endProcess()

    private val ui = ResultsUi(compose)
    private fun shows(text: String) = ui.shows(text)
    private fun has(matcher: SemanticsMatcher) = ui.has(matcher)
    private fun wait(what: () -> Boolean) = ui.wait(what = what)
    private fun grid() = ui.grid()
    // The grid reloads after a scan, sort or filter; scrolling waits until the node is there.
    private fun scrollTo(node: androidx.compose.ui.test.SemanticsMatcher) =
        wait { runCatching { grid().performScrollToNode(node) }.isSuccess }

    @Test
    fun scannedPhotosShowByDayAndCanBeFilteredSortedSelectedAndPaged() {
        // 2024-03-01, 03-02 and 03-05 at noon UTC: 30 + 30 + 2 photos, more than one page of 60.
        val day = 86_400_000L
        val march1 = 1_709_294_400_000L
        repeat(30) { ResultsHost.photo("a%02d.jpg".format(it), march1 + it * 1000) }
        repeat(30) { ResultsHost.photo("b%02d.jpg".format(it), march1 + day + it * 1000) }
        repeat(2) { ResultsHost.photo("c%02d.jpg".format(it), march1 + 4 * day + it * 1000) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.scanFolder(scenario)
            // The scan found every photo; newest day first.
            wait { shows("已找到 62 项照片") && shows("已选 0 项") }
            scrollTo(hasText("2024-03-05"))
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/results.png")) }

            // Select one photo from its tile.
            compose.onNode(hasContentDescription("选择") and hasAnyAncestor(hasContentDescription("照片 c01.jpg"))).performClick()
            wait { shows("已选 1 项") }

            // Load more: scrolling down pages in the oldest photo, which lies past the first 60.
            scrollTo(hasContentDescription("照片 a00.jpg"))
            scrollTo(hasText("2024-03-01"))

            // Sort oldest first: 03-01 heads the grid.
            compose.onNodeWithContentDescription("排序").performClick()
            compose.onNodeWithText("日期从旧到新").performClick()
            wait { !shows("排序方式") }
            scrollTo(hasText("2024-03-01"))
            scrollTo(hasContentDescription("照片 a00.jpg"))

            // Filter to 03-02: a reversed range is refused; 03-02 alone keeps its 30 photos, and
            // the selected photo of 03-05 is now outside the filter.
            compose.onNodeWithContentDescription("筛选").performClick()
            filterDates("2024-03-03", "2024-03-02")
            wait { shows("开始日期不能晚于结束日期") }
            filterDates("2024-03-02", "2024-03-02")
            wait { shows("含筛选外 1 项") && !has(hasContentDescription("照片 a", substring = true)) }
            scrollTo(hasText("2024-03-02"))

            // Select all within the filter: 30 more; then clear empties the whole selection.
            compose.onNodeWithText("全选").performClick()
            wait { shows("已选 31 项") && shows("全不选") }
            compose.onNodeWithText("清空").performClick()
            wait { shows("已选 0 项") && shows("全选") }
        }
    }

    /** Types a day range into the open filter dialog and applies it. */
    private fun filterDates(from: String, to: String) {
        wait { shows("筛选结果") }
        compose.onNode(hasSetTextAction() and hasText("开始日期")).performTextReplacement(from)
        compose.onNode(hasSetTextAction() and hasText("结束日期")).performTextReplacement(to)
        compose.onNodeWithText("应用筛选").performScrollTo().performClick()
    }

}
