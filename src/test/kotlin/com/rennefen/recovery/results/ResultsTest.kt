package com.rennefen.recovery.results

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import java.io.File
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
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun host() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        ResultsHost.freshProcess()
        AndroidHost.installProviders()
        ResultsHost.installStorage()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun wait(ms: Long = 20_000, what: () -> Boolean) = try {
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); what() }
    } catch (e: Throwable) {
        compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("all") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach {
            val c = it.config
            println("NODE " + c.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null } + " " + c.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { null })
        }
        runCatching {
            val db = android.database.sqlite.SQLiteDatabase.openDatabase(AndroidHost.app.getDatabasePath("scan-tasks.sqlite").path, null, 0)
            for (t in listOf("tasks", "task_sources", "directory_queue", "issues", "sources")) db.rawQuery("SELECT * FROM $t", null).use { c ->
                while (c.moveToNext()) println("ROW $t " + (0 until c.columnCount).joinToString { c.getColumnName(it) + "=" + runCatching { c.getString(it) }.getOrNull() })
            }
            db.rawQuery("SELECT name,mime,size,modified,content_state FROM entries LIMIT 5", null).use { c -> while (c.moveToNext()) println("ENTRY " + (0 until c.columnCount).joinToString { runCatching { c.getString(it) }.getOrNull().toString() }) }
        }.onFailure { println("DUMPFAIL $it") }
        throw e
    }

    /** Home -> 开始扫描 -> pick the folder -> the scan service runs -> results. */
    private fun scanFolder(scenario: ActivityScenario<MainActivity>) {
        wait { shows("隐私保护提示") }
        compose.onNodeWithText("同意并继续").performClick()
        wait { shows("开始扫描") }
        compose.onNodeWithText("开始扫描").performClick()
        wait { shows("选择文件夹并扫描") }
        compose.onNodeWithText("选择文件夹并扫描").performScrollTo().performClick()
        var activity: MainActivity? = null
        wait { scenario.onActivity { activity = it }; shadowOf(activity).peekNextStartedActivityForResult() != null }
        ResultsHost.answerFolderPicker(activity!!)
        wait { shadowOf(AndroidHost.app).peekNextStartedService() != null }
        AndroidHost.runStartedServices()
        wait(60_000) { shows("扫描结果") && shows("已完成") }
    }

    @Test
    fun scannedPhotosShowByDayAndCanBeFilteredSortedSelectedAndPaged() {
        // 2024-03-01, 03-02 and 03-05 at noon UTC: 30 + 30 + 2 photos, more than one page of 60.
        val day = 86_400_000L
        val march1 = 1_709_294_400_000L
        repeat(30) { ResultsHost.photo("a%02d.jpg".format(it), march1 + it * 1000) }
        repeat(30) { ResultsHost.photo("b%02d.jpg".format(it), march1 + day + it * 1000) }
        repeat(2) { ResultsHost.photo("c%02d.jpg".format(it), march1 + 4 * day + it * 1000) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scanFolder(scenario)
            // The scan found every photo; newest day first.
            wait { shows("已找到 62 项照片") && shows("已选 0 项") }
            grid().performScrollToNode(hasText("2024-03-05"))
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/results.png")) }

            // Select one photo from its tile.
            compose.onNode(hasContentDescription("选择") and hasAnyAncestor(hasContentDescription("照片 c01.jpg"))).performClick()
            wait { shows("已选 1 项") }

            // Load more: scrolling down pages in the oldest photo, which lies past the first 60.
            grid().performScrollToNode(hasContentDescription("照片 a00.jpg"))
            grid().performScrollToNode(hasText("2024-03-01"))

            // Sort oldest first: 03-01 heads the grid.
            compose.onNodeWithContentDescription("排序").performClick()
            compose.onNodeWithText("日期从旧到新").performClick()
            wait { !shows("排序方式") }
            grid().performScrollToNode(hasText("2024-03-01"))
            grid().performScrollToNode(hasContentDescription("照片 a00.jpg"))

            // Filter to 03-02: a reversed range is refused; 03-02 alone keeps its 30 photos, and
            // the selected photo of 03-05 is now outside the filter.
            compose.onNodeWithContentDescription("筛选").performClick()
            filterDates("2024-03-03", "2024-03-02")
            wait { shows("开始日期不能晚于结束日期") }
            filterDates("2024-03-02", "2024-03-02")
            wait { shows("含筛选外 1 项") && !has(hasContentDescription("照片 a", substring = true)) }
            grid().performScrollToNode(hasText("2024-03-02"))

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

    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun grid() = compose.onNode(hasScrollToIndexAction())
}
