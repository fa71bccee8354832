/*
 * Checks a phone-wide video scan that needs all-files access. It first completes a DCIM folder
 * scan so that the results screen offers 重新扫描, then chooses videos and the whole phone. When the
 * app opens the all-files-access settings page, the test turns the permission on and returns
 * RESULT_CANCELED, and the scan still starts. It then checks that a LegacyStorage source labelled
 * with the storage root's canonical path exists. It also checks that the new task's only item is
 * the video, with its date and duration in milliseconds.
 */
package com.rennefen.recovery.scan

import android.app.Activity
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSourceKind
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.recovery.AndroidScanTasks
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
import com.rennefen.recovery.testing.DupParcelFileDescriptor
import com.rennefen.recovery.testing.ScanHost
import com.rennefen.recovery.testing.SeekingOs
import java.io.File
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
class ScanPhoneStorageTest {
    /**
     * This rule drives the screens and is passed to ScanHost.runUntil.
     */
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        ScanHost.newProcess()
        ScanHost.installExternalStorage()
        // Mounting the primary volume with all-files access off means the phone-wide scan must ask
        // for that permission.
        ScanHost.mountPrimaryVolume()
        ScanHost.allFilesAccess(false)
        val root = Environment.getExternalStorageDirectory()
        // A photo is placed under DCIM, which the first folder scan reaches.
        ScanHost.photo(File(root, "DCIM/IMG_1.jpg"), "2021:05:06 07:08:09", "+08:00")
        // The video is placed under Movies, outside DCIM, so only the phone-wide scan can find it.
        ScanHost.video(File(root, "Movies/clip.mp4"), 1_600_000_000L, 5)
    }

    /**
     * Two recent tasks go into the diagnostic string, because this test creates two scans.
     */
    private fun runUntil(done: () -> Boolean) = ScanHost.runUntil(compose, { "${runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(2) }} screen=${compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }}" }, done)

    /**
     * The result is null until a first task exists.
     */
    private fun latest() = runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(1) }.firstOrNull()

    @Test
    fun newScanOfPhoneStorageWithAllFilesAccessFindsTheVideo() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("隐私保护提示")
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitFor("照片视频恢复")
            // A first folder scan, so the results screen offers a new scan.
            compose.onNodeWithText("开始扫描").performClick()
            compose.waitFor("选择文件夹并扫描")
            compose.onNodeWithText("选择文件夹并扫描").performScrollTo().performClick()
            compose.waitForIdle()
            scenario.onActivity { ScanHost.pickFolder(it, "DCIM") }
            runUntil { ScanHost.scanServiceRequested() }
            AndroidHost.runStartedServices()
            // The first scan must be Completed with 重新扫描 shown before the new scan is started.
            runUntil { latest()?.state == ScanTaskState.Completed && compose.shows("重新扫描") }

            // New scan right away: the phone scope, videos, all of the phone's storage. (The session may
            // still show the first scan as running; it is stopped first.)
            compose.onNodeWithText("重新扫描").performClick()
            runUntil { compose.shows("扫描手机照片和视频") }
            // The videos option is tapped through its click action, so it need not be scrolled
            // into view.
            compose.onNodeWithText("视频恢复").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("扫描手机照片和视频").performClick()
            runUntil { compose.shows("需要读取手机里的照片和视频") }
            compose.onNodeWithText("继续").performClick()
            // The system's all-files-access page: the user allows it and comes back.
            var settings: String? = null
            // Polls the pending started activity until the settings intent appears, keeping its
            // action.
            runUntil { scenario.onActivity { settings = shadowOf(it).peekNextStartedActivityForResult()?.intent?.action }; settings != null }
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings)
            // The permission is switched on before the result is delivered, so the app sees it
            // granted when the user returns.
            ScanHost.allFilesAccess(true)
            // nextStartedActivityForResult takes the settings intent off the queue and answers it
            // with RESULT_CANCELED and no data.
            scenario.onActivity { shadowOf(it).nextStartedActivityForResult.let { started -> shadowOf(it).receiveResult(started.intent, Activity.RESULT_CANCELED, null) } }
            runUntil { ScanHost.scanServiceRequested() }
            AndroidHost.runStartedServices()
            // The latest task must be the video scan, not the earlier photo scan, and it must have
            // completed.
            runUntil { latest()?.mode == ScanMode.Videos && latest()?.state == ScanTaskState.Completed }

            val sources = runBlocking { AndroidScanTasks.get(AndroidHost.app).sources() }
            // Sources also include the DCIM grant, so the LegacyStorage one is picked out by kind.
            assertEquals(Environment.getExternalStorageDirectory().canonicalPath, sources.single { it.kind == ScanSourceKind.LegacyStorage }.label)
            var library: MediaLibrary? = null
            scenario.onActivity { library = it.container.mediaLibrary }
            val page = runBlocking { library!!.page(latest()!!.id, MediaFilter(), null, 0) }
            // single() shows that the DCIM photo is not part of this video scan's results.
            val clip = page.items.single()
            assertEquals("clip.mp4", clip.name)
            assertEquals(MediaType.Video, clip.kind)
            // The video was created with 1_600_000_000 and stored as 1_600_000_000_000 ms, so
            // seconds are multiplied by 1000.
            assertEquals(1_600_000_000_000L, clip.dateEpochMillis)
            // Likewise, the 5 given at creation reads back as 5_000 ms.
            assertEquals(5_000L, clip.durationMillis)
        }
    }
}
