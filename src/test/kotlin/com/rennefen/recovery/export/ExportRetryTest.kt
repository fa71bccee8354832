package com.rennefen.recovery.export

import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.history.HistoryKind
import com.rennefen.recovery.core.history.HistoryOutcome
import com.rennefen.recovery.core.history.HistoryRecord
import com.rennefen.recovery.core.history.HistoryRepository
import kotlinx.coroutines.runBlocking
import com.rennefen.recovery.recovery.SafEnumerationService
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ExportHost
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class ExportRetryTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private val backend = BackendServer()
    private val steps = ExportHost.Steps(compose)

    @Before fun host() {
        System.setProperty("recovery.backend.baseUrl", backend.start())
        AndroidHost.installProviders()
        ExportHost.install(SafEnumerationService::class.java)
    }

    @After fun stop() = backend.shutdown()

    /** The recovery history as the app reads it: one record per export batch with a saved item. */
    private fun history(scenario: ActivityScenario<MainActivity>): List<HistoryRecord> {
        lateinit var repository: HistoryRepository
        scenario.onActivity { repository = it.container.history }
        return runBlocking { repository.list(HistoryKind.Recovery) }
    }

    /** Cancelled and failed items use none of the free quota; a retry saves only what is left. */
    @Test
    fun cancelAndFailureAreNotChargedAndRetryFinishes() {
        backend.freeCount = 2
        val photos = ExportHost.photos("Pictures", 2)
        steps.launchAndScan("Pictures", 2).use { scenario ->
            steps.tap("全选")
            steps.until("all selected") { steps.shows("已选 2 项") }
            steps.tap("导出所选")
            steps.until("gate") { steps.shows("免费导出 2 项") }
            steps.tap("免费导出 2 项")
            // Stopped before the export worker gets to run.
            compose.waitUntil(10_000) { steps.shows("停止导出") }
            steps.tap("停止导出")
            steps.until("cancelled") { steps.shows("导出已取消") && !ExportHost.workerRunning }
            check(ExportHost.mediaRows().isEmpty())

            // One source went missing: that item fails and its pending gallery entry is removed.
            val missing = photos[1].readBytes() to photos[1].lastModified()
            photos[1].delete()
            steps.tap("重试未完成项目")
            steps.until("gate") { steps.shows("免费导出 2 项") }
            steps.tap("免费导出 2 项")
            steps.until("partial") { steps.shows("部分内容未导出") && steps.shows("已导出 1 / 2 项") && !ExportHost.workerRunning }
            check(ExportHost.mediaRows().map { it.pending } == listOf(0)) { ExportHost.mediaRows() }
            history(scenario).let { check(it.single().outcome == HistoryOutcome.PartialFailure) { it } }

            // Back in place, the failed item is retried with the one free export still left.
            photos[1].writeBytes(missing.first); photos[1].setLastModified(missing.second)
            steps.tap("重试未完成项目")
            steps.until("gate") { steps.shows("免费导出 1 项") }
            steps.tap("免费导出 1 项")
            steps.until("done") { steps.shows("导出成功") }
            check(ExportHost.mediaRows().map { it.bytes.size.toLong() }.sorted() == photos.map { it.length() }.sorted())
            history(scenario).let { check(it.single().outcome == HistoryOutcome.Exported) { it } }
        }
    }
}
