/*
 * Runs exports end to end against a stub backend whose freeCount sets the free export quota, with
 * ExportHost seeding photos, running the scan and exposing the gallery rows. The first test
 * exports one photo to the gallery, then sends a copy to a document made in the save-as picker,
 * and then finds the quota of 2 spent when all three photos are selected. The second test checks
 * that a spent quota stays spent after recreation, even once the backend raises its count.
 */
package com.rennefen.recovery.export

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.rennefen.recovery.recovery.SafEnumerationService
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ExportHost
import java.io.File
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
class ExportTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private val backend = BackendServer()
    private val steps = ExportHost.Steps(compose)

    @Before fun host() {
        // The stub server's base URL is set as a system property before providers are installed
        // and before any launch.
        System.setProperty("recovery.backend.baseUrl", backend.start())
        AndroidHost.installProviders()
        ExportHost.install(SafEnumerationService::class.java)
    }

    @After fun stop() = backend.shutdown()

    @Test
    fun exportsUntilFreeQuotaRunsOutThenMembershipShows() {
        backend.freeCount = 2
        // Seeds three photos in DCIM, and launchAndScan returns the scenario once they are
        // scanned.
        val photos = ExportHost.photos("DCIM", 3)
        steps.launchAndScan("DCIM", 3).use { scenario ->
            // One selected photo goes to the gallery.
            compose.onNodeWithContentDescription("照片 IMG_0001.jpg", substring = true).performClick()
            steps.until("preview") { steps.shows("导出此项") }
            steps.tap("导出此项")
            steps.until("gate") { steps.shows("免费导出 1 项") }
            steps.tap("免费导出 1 项")
            steps.until("export done") { steps.shows("导出成功") }
            val gallery = ExportHost.mediaRows().single()
            // The gallery row sits under Pictures/Recovery, is no longer pending, and holds the
            // source bytes unchanged.
            check(gallery.path == "Pictures/Recovery" && gallery.pending == 0 && gallery.bytes.contentEquals(photos[0].readBytes())) { gallery }
            steps.tap("返回")

            // An original copy goes to a document the user creates in the "save as" picker.
            compose.onNodeWithContentDescription("媒体信息").performClick()
            steps.until("details") { steps.shows("导出") }
            steps.tap("导出")
            steps.until("gate") { steps.shows("免费导出 1 项") }
            steps.tap("免费导出 1 项")
            // Answers the create-document picker with a new document URI, and the bytes written
            // there must equal the first photo's.
            steps.answerPicker(scenario, Intent.ACTION_CREATE_DOCUMENT, Intent().setData(ExportHost.newDocument("Download/IMG_0001.jpg")))
            steps.until("copy done") { steps.shows("导出成功") }
            check(File(ExportHost.root, "Download/IMG_0001.jpg").readBytes().contentEquals(photos[0].readBytes()))
            steps.tap("返回")

            // The free quota of 2 is used up: exporting all three leads to the membership page.
            compose.onNodeWithContentDescription("关闭预览").performClick()
            steps.tap("全选")
            steps.until("all selected") { steps.shows("已选 3 项") }
            steps.tap("导出所选")
            // Two free exports are used, one to the gallery and one to the document, against a
            // freeCount of 2, so selecting 3 photos reaches the membership gate with 0 left.
            steps.until("gate") { steps.shows("免费次数不足，开通会员继续") }
            check(steps.shows("当前还可免费导出 0 项", substring = true))
            steps.tap("开通会员后导出")
            steps.until("membership page") { steps.shows("照片视频恢复会员") && steps.shows("微信登录后开通") }
            // Still one gallery row: the document copy adds none, and the gated export saved
            // nothing.
            check(ExportHost.mediaRows().size == 1)
        }
    }

    /** The free limit is read from the backend once; a restart and a changed backend do not reset it. */
    @Test
    fun usedFreeQuotaSurvivesRestart() {
        backend.freeCount = 1
        ExportHost.photos("DCIM", 1)
        steps.launchAndScan("DCIM", 1).use { scenario ->
            exportOne()
            steps.until("export done") { steps.shows("导出成功") && !ExportHost.workerRunning }
            // The count is raised to 5 only after the single free export is spent, and then the
            // activity is recreated.
            backend.freeCount = 5
            scenario.recreate()
            // After recreation, either the results list or the preview may be on screen, and
            // exportOne handles both.
            steps.until("results again") { steps.described("照片 IMG_0001.jpg") || steps.shows("导出此项") }
            // Despite freeCount 5, the gate must report 0 free exports left.
            exportOne(free = false)
            check(ExportHost.mediaRows().size == 1)
        }
    }

    /**
     * Opens the preview only when it is not already showing. With free, it taps the free export;
     * otherwise it just waits for the membership gate and taps nothing.
     */
    private fun exportOne(free: Boolean = true) {
        if (!steps.shows("导出此项")) compose.onNodeWithContentDescription("照片 IMG_0001.jpg", substring = true).performClick()
        steps.until("preview") { steps.shows("导出此项") }
        steps.tap("导出此项")
        if (free) {
            steps.until("gate") { steps.shows("免费导出 1 项") }
            steps.tap("免费导出 1 项")
        } else steps.until("gate") { steps.shows("免费次数不足，开通会员继续") && steps.shows("当前还可免费导出 0 项", substring = true) }
    }
}
