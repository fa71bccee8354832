/*
 * Drives the app-directory grant flow through the real UI under Robolectric. The user consents,
 * picks an installed app from the list, and confirms. The app then launches the system folder
 * picker at a candidate directory for that app, and the test answers the picker through ScanHost.
 * Setup builds a fresh process with the primary volume mounted, all-files access off, two
 * installed apps, an empty Android/data folder and one photo under the first app's media
 * directory. Each test then runs the requested scan service and checks that the task completes
 * with exactly one photo and that the granted folder is its only source.
 */
package com.rennefen.recovery.scan

import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.recovery.ScanSourceKind
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.SourceAccess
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
 * The shadows listed in Config are installed for every test in this class, and native graphics
 * lets Compose content render.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SeekingOs::class, DupParcelFileDescriptor::class])
class ScanAppDirectoryTest {
    /**
     * This one rule both drives the screens and is handed to ScanHost.runUntil for its waits.
     */
    @get:Rule val compose = AndroidHost.composeRule()

    /**
     * Order matters here: providers and a new process come first, then storage, and only then the
     * volume, the permission state and the installed apps.
     */
    @Before fun host() {
        AndroidHost.installProviders()
        ScanHost.newProcess()
        ScanHost.installExternalStorage()
        ScanHost.mountPrimaryVolume()
        // With all-files access off, the scan below reaches the app's folders only through a
        // picker grant.
        ScanHost.allFilesAccess(false)
        ScanHost.installApp("com.tencent.mm", "微信")
        ScanHost.installApp("com.example.notes", "随手记")
        val root = Environment.getExternalStorageDirectory()
        // Android/data is created empty, so the data-directory strategy has a real folder to open
        // even when it holds no photo.
        File(root, "Android/data").mkdirs()
        // This photo sits under Android/media, not Android/data, so in the first test only the
        // second strategy's grant can find it.
        ScanHost.photo(File(root, "Android/media/com.tencent.mm/WeiXin/mmexport1.jpg"), "2020:02:03 04:05:06", "+08:00")
    }

    /**
     * The second argument builds a description of the latest task and of every text on screen,
     * read from the unmerged semantics tree.
     */
    private fun runUntil(done: () -> Boolean) = ScanHost.runUntil(compose, { "${runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(1) }} screen=${compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().flatMap { n -> n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }}" }, done)

    /**
     * Reports whether a startActivityForResult is pending. Peeking leaves the intent queued, so
     * answerPicker can still answer it afterwards.
     */
    private fun picker(scenario: ActivityScenario<MainActivity>): Boolean {
        var open = false
        scenario.onActivity { open = shadowOf(it).peekNextStartedActivityForResult() != null }
        return open
    }

    /** From the consent prompt to the folder picker of WeChat's first strategy. */
    private fun openWechatPicker(scenario: ActivityScenario<MainActivity>) {
        // Consent must be given before the home page, which shows 照片视频恢复, appears.
        compose.waitFor("隐私保护提示")
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitFor("照片视频恢复")
        // The entry point may lie below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("授权读取应用目录").performScrollTo().performClick()
        // The installed-app list shows the apps on the phone.
        runUntil { compose.shows("微信") && compose.shows("随手记") }
        // The row sits below the fold of the page's scroll: tap it through its click action.
        compose.onNodeWithText("微信").performSemanticsAction(SemanticsActions.OnClick)
        // Both the confirmation title and its button must be present before the test taps 继续.
        runUntil { compose.shows("扫描微信") && compose.shows("继续") }
        compose.onNodeWithText("继续").performClick()
        // Polls until the folder-picker intent has been fired.
        runUntil { picker(scenario) }
    }

    @Test
    fun installedAppListThenAppMediaDirectoryScanned() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // First strategy: the picker opens at WeChat's data directory; the user backs out.
            openWechatPicker(scenario)
            // Passing null answers the picker as if the user backed out. The returned intent's
            // EXTRA_INITIAL_URI shows where the picker was opened.
            scenario.onActivity {
                val opened = ScanHost.answerPicker(it, null)
                // getParcelableExtra(String) is deprecated on newer API levels, hence the
                // suppression.
                @Suppress("DEPRECATION")
                assertEquals("primary:Android/data/com.tencent.mm", DocumentsContract.getDocumentId(opened.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)!!))
            }
            // Backing out of the first strategy leads to an offer to try the next one.
            runUntil { compose.shows("继续尝试") }
            compose.onNodeWithText("继续尝试").performClick()
            // Next strategy: its media directory, which the user grants.
            runUntil { picker(scenario) }
            scenario.onActivity {
                // This time the picker is answered with the media directory, which counts as the
                // grant.
                val opened = ScanHost.answerPicker(it, "Android/media/com.tencent.mm")
                @Suppress("DEPRECATION")
                assertEquals("primary:Android/media/com.tencent.mm", DocumentsContract.getDocumentId(opened.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)!!))
            }
            // The scan service is only requested at first. runStartedServices then runs it inside
            // Robolectric.
            runUntil { ScanHost.scanServiceRequested() }
            AndroidHost.runStartedServices()
            // Both the stored task state and the count on screen must agree before the test checks
            // the sources.
            runUntil { runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(1) }.singleOrNull()?.state == ScanTaskState.Completed && compose.shows("已找到 1 项照片") }
            // single() requires that the backed-out data directory left no source behind.
            val source = runBlocking { AndroidScanTasks.get(AndroidHost.app).sources() }.single()
            assertEquals(ScanSourceKind.GrantedFolder, source.kind)
            assertEquals(SourceAccess.EnumerationVerified, source.access)
            assertEquals("primary:Android/media/com.tencent.mm", source.label)
        }
    }

    @Test
    fun grantedAppDataDirectoryScanned() {
        // A second photo goes into the data directory. Because the media directory is not granted
        // in this test, the count is still 1.
        ScanHost.photo(File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/cache/mmexport2.jpg"), "2021:03:04 05:06:07", "+08:00")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The user grants WeChat's exact data directory at the first strategy.
            openWechatPicker(scenario)
            // Granting the exact data directory at the first strategy skips the fallback entirely.
            scenario.onActivity { ScanHost.answerPicker(it, "Android/data/com.tencent.mm") }
            runUntil { ScanHost.scanServiceRequested() }
            AndroidHost.runStartedServices()
            runUntil { runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(1) }.singleOrNull()?.state == ScanTaskState.Completed && compose.shows("已找到 1 项照片") }
            // The source label is the document ID of the granted tree.
            assertEquals("primary:Android/data/com.tencent.mm", runBlocking { AndroidScanTasks.get(AndroidHost.app).sources() }.single().label)
        }
    }
}
