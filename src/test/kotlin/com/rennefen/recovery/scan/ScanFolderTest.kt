/*
 * Runs a folder scan of DCIM through the UI and catches it part-way by holding the listing of the
 * Later subfolder until ScanHost.open. The DCIM root holds two photos and a video, and Later holds
 * a third photo. The test pauses the scan, resumes it, and cancels it from the scan notification.
 * At each step it compares the stored task from recentTasks(1), the screen text, and the
 * notification posted under id 7101. Finally it reads the media library page to show that work
 * done before the cancel is kept and how capture times become epoch milliseconds.
 */
package com.rennefen.recovery.scan

import android.Manifest
import android.app.NotificationManager
import android.os.Environment
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.recovery.AndroidScanTasks
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
import com.rennefen.recovery.testing.DupParcelFileDescriptor
import com.rennefen.recovery.testing.ScanHost
import com.rennefen.recovery.testing.SeekingOs
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The shadows named in Config apply to every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SeekingOs::class, DupParcelFileDescriptor::class])
class ScanFolderTest {
    /**
     * This rule drives the screens and is passed to ScanHost.runUntil.
     */
    @get:Rule val compose = AndroidHost.composeRule()

    /**
     * A getter is used so the path is read after setup has installed external storage.
     */
    private val dcim get() = File(Environment.getExternalStorageDirectory(), "DCIM")

    @Before fun host() {
        AndroidHost.installProviders()
        ScanHost.newProcess()
        ScanHost.installExternalStorage()
        // The notification permission is granted up front, so the scan notification is posted and
        // can be read by notification().
        shadowOf(AndroidHost.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Because this capture time has a +08:00 offset, its date can be fixed exactly, as shown
        // at the end of the test.
        ScanHost.photo(File(dcim, "IMG_1.jpg"), "2021:05:06 07:08:09", "+08:00")
        // This capture time has no zone. The file's modification time of 1_650_000_000_000 ms is
        // set here and becomes the date checked at the end.
        ScanHost.photo(File(dcim, "IMG_2.jpg"), "2022:01:02 03:04:05", null).setLastModified(1_650_000_000_000L)
        // The video sits in the root beside the photos and is counted as checked content, yet it
        // never appears among the indexed photos.
        ScanHost.video(File(dcim, "clip.mp4"), 1_600_000_000L, 5)
        // Later's photo is never reached, because the scan is cancelled while Later is still held.
        ScanHost.photo(File(dcim, "Later/IMG_3.jpg"), "2023:03:03 03:03:03", null)
    }

    /**
     * The second argument builds a diagnostic string from the screen, the notification text and
     * the latest task. runCatching covers the time before any task exists.
     */
    private fun runUntil(done: () -> Boolean) = ScanHost.runUntil(compose, { "shows=${compose.shows("已找到 2 项")} text=${notification()?.extras?.getString("android.text").orEmpty().contains("图片候选 2")} ${runCatching { task() }.getOrNull()} notification=${notification()?.extras?.getString("android.title")} ${notification()?.extras?.getString("android.text")} screen=${compose.onAllNodesWithText("项", substring = true).fetchSemanticsNodes().map { n -> n.config.toString() }}" }, done)

    /**
     * single() fails unless exactly one recent task is returned.
     */
    private fun task() = runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(1).single() }
    /**
     * The notification is looked up by the id it is posted under, 7101.
     */
    private fun notification() = shadowOf(AndroidHost.app.getSystemService(NotificationManager::class.java)).getNotification(7101)

    @Test
    fun scanChosenFolderPauseResumeCancelAndIndex() {
        // The hold is placed before launch, so listing Later blocks from the scan's first run.
        ScanHost.hold("Later")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("隐私保护提示")
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitFor("照片视频恢复")
            compose.onNodeWithText("开始扫描").performClick()
            compose.waitFor("选择文件夹并扫描")
            // The button may lie below the fold, so it is scrolled into view first.
            compose.onNodeWithText("选择文件夹并扫描").performScrollTo().performClick()
            compose.waitForIdle()
            // The system folder picker returns the DCIM tree; the app keeps its grant and starts a scan.
            scenario.onActivity { ScanHost.pickFolder(it, "DCIM") }
            runUntil { ScanHost.scanServiceRequested() }
            // The service is only requested. It runs when runStartedServices is called.
            AndroidHost.runStartedServices()
            // The root folder is listed and its files inspected; "Later" is still being listed.
            runUntil { compose.shows("已找到 2 项") && notification()?.extras?.getString("android.text").orEmpty().contains("图片候选 2") }
            assertEquals("正在检查图片", notification().extras.getString("android.title"))
            assertEquals(ScanTaskState.Running, task().state)

            compose.onNodeWithText("暂停").performClick()
            // The task must be Paused and the resume button shown before the test taps it.
            runUntil { task().state == ScanTaskState.Paused && compose.shows("继续扫描") }
            compose.onNodeWithText("继续扫描").performClick()
            runUntil { ScanHost.scanServiceRequested() }
            AndroidHost.runStartedServices()
            // The resumed run lists "Later" again, so the access check is still under way.
            runUntil { task().state == ScanTaskState.CheckingAccess && task().checkpoint.generation == 2L && compose.shows("暂停") }

            // Cancel from the scan notification, as the user would.
            notification().actions.single { it.title == "取消" }.actionIntent.send()
            runUntil { ScanHost.scanServiceRequested() }
            AndroidHost.runStartedServices()
            runUntil { task().state == ScanTaskState.Cancelled && compose.shows("重新扫描") }
            // The hold is released only after the cancel has been recorded.
            ScanHost.open("Later")

            val summary = task()
            // Three checked items are the root's three files. Two image candidates are its two
            // JPEGs, and both counts survive the cancel.
            assertEquals(3L, summary.stats.contentChecked)
            assertEquals(2L, summary.stats.imageCandidates)
            // The MediaLibrary is read from the activity's container on the main thread through
            // onActivity.
            val library = scenario.let { var lib: com.rennefen.recovery.core.recovery.MediaLibrary? = null; it.onActivity { a -> lib = a.container.mediaLibrary }; lib!! }
            val page = runBlocking { library.page(ScanTaskId(summary.id.value), MediaFilter(), null, 0) }
            val items = page.items.associateBy { it.name }
            // Only the two root photos are indexed. clip.mp4 and Later's photo are absent.
            assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg"), items.keys)
            assertEquals(MediaType.Photo, items.getValue("IMG_1.jpg").kind)
            // 07:08:09 at +08:00 is 23:08:09 UTC the day before.
            assertEquals(Instant.parse("2021-05-05T23:08:09Z").toEpochMilli(), items.getValue("IMG_1.jpg").dateEpochMillis)
            // dateSource records that the date came from the capture time and its offset.
            assertEquals("CaptureOffset", items.getValue("IMG_1.jpg").dateSource)
            // Without a zone the capture text is kept and the file's own date is used.
            assertEquals(1_650_000_000_000L, items.getValue("IMG_2.jpg").dateEpochMillis)
            assertEquals("2022:01:02 03:04:05", items.getValue("IMG_2.jpg").captureRaw)
        }
    }
}
