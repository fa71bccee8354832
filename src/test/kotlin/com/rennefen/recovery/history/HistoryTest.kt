/*
 * Drives a full export under Robolectric against a local BackendServer, then uses the recovered
 * album and checks that the recovery history is built from export records. Setup sets the
 * recovery.backend.baseUrl system property to the started server before the providers and the
 * SAF-based ExportHost are installed, and teardown shuts the server down. The test scans two
 * Camera photos and exports both through the free gate. It then filters and reloads the album,
 * saves one photo again, and checks the third media row and the two history records.
 */
package com.rennefen.recovery.history

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.rennefen.recovery.core.history.HistoryKind
import com.rennefen.recovery.core.history.HistoryOutcome
import com.rennefen.recovery.core.history.HistoryRepository
import com.rennefen.recovery.recovery.SafEnumerationService
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ExportHost
import kotlinx.coroutines.runBlocking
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
class HistoryTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private val backend = BackendServer()
    private val steps = ExportHost.Steps(compose)

    @Before fun host() {
        // The property is set before the activity is launched, and start returns the URL the
        // server listens on.
        System.setProperty("recovery.backend.baseUrl", backend.start())
        AndroidHost.installProviders()
        ExportHost.install(SafEnumerationService::class.java)
    }

    @After fun stop() = backend.shutdown()

    @Test
    fun recoveredAlbumShowsExportsAndSavesOneAgain() {
        // Five free exports on the server covers the two, then one, this test spends, so the gate
        // offers free export both times.
        backend.freeCount = 5
        // The source files are kept so the bytes saved again can be compared with the first photo.
        val photos = ExportHost.photos("Camera", 2)
        steps.launchAndScan("Camera", 2).use { scenario ->
            steps.tap("全选")
            steps.until("all selected") { steps.shows("已选 2 项") }
            steps.tap("导出所选")
            steps.until("gate") { steps.shows("免费导出 2 项") }
            steps.tap("免费导出 2 项")
            steps.until("export done") { steps.shows("导出成功") }

            // The recovered album lists the saved copies; one is previewed and saved again.
            steps.tap("查看恢复相册")
            steps.until("album") { steps.shows("已导出的照片和视频 · 2 项") && steps.described("已恢复 IMG_0001.jpg") }
            // Tapping the filter already chosen reloads the list instead of leaving it empty.
            steps.tap("全部")
            steps.until("reloaded") { steps.described("已恢复 IMG_0001.jpg") }
            // Selection can be left on a filter that shows nothing.
            steps.tap("选择")
            steps.tap("视频")
            steps.until("no videos") { steps.shows("还没有恢复的照片和视频") }
            steps.tap("完成")
            steps.until("selection left") { steps.shows("选择") }
            steps.tap("全部")
            steps.until("all again") { steps.described("已恢复 IMG_0001.jpg") }
            compose.onNodeWithContentDescription("已恢复 IMG_0001.jpg", substring = true).performClick()
            steps.until("preview") { steps.shows("再次保存") }
            steps.tap("再次保存")
            steps.until("gate") { steps.shows("免费导出 1 项") }
            steps.tap("免费导出 1 项")
            // Two rows from the first export plus the one just saved make three.
            steps.until("saved again") { ExportHost.mediaRows().size == 3 && steps.shows("导出成功") }
            val again = ExportHost.mediaRows().last()
            // The last row must no longer be pending and must hold exactly the bytes of the first
            // source photo.
            check(again.pending == 0 && again.bytes.contentEquals(photos[0].readBytes())) { again }

            // The recovery history is made of the export records: two batches, both exported.
            lateinit var history: HistoryRepository
            // The repository is taken from the activity's container on the main thread, and its
            // list is then read with runBlocking.
            scenario.onActivity { history = it.container.history }
            val records = runBlocking { history.list(HistoryKind.Recovery) }
            // Each export, the batch of two and the single save, must appear as an Exported record
            // whose id starts with export:.
            check(records.size == 2 && records.all { it.id.startsWith("export:") && it.outcome == HistoryOutcome.Exported }) { records }
        }
    }
}
