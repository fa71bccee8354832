/*
 * Checks that navigation state outlives activity recreation, that saved navigation snapshots are
 * accepted only when their version and stack shape match what navigation could build, and that
 * launch intents open the scan results, export and membership pages. Before each test, providers
 * are installed and an accepted privacy record for the current LEGAL_REVISION is stored, and each
 * test then waits for the home heading after launch. The tests drive the Compose UI and read the
 * result from the controller state reached through the activity's container.
 */
package com.rennefen.recovery.app

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanRequest
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.recovery.AndroidScanTasks
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.PagesHost.read
import com.rennefen.recovery.testing.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionRestoreTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
    }

    /**
     * Builds the action as "com.rennefen.recovery." plus the given suffix and puts extras by type:
     * a Boolean or Long keeps its type, and anything else is put as its toString(). For example,
     * "preview-position-ms" to 5000L arrives as a Long extra, while a task id or resource URI
     * arrives as a String.
     */
    private fun open(action: String, vararg extras: Pair<String, Any>) =
        ActivityScenario.launch<MainActivity>(Intent(AndroidHost.app, MainActivity::class.java).setAction("com.rennefen.recovery.$action").apply {
            extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else if (value is Long) putExtra(key, value) else putExtra(key, value.toString()) }
        })

    @Test
    fun navigationSurvivesActivityRecreation() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("关于").performScrollTo().performClick()
            compose.waitFor("协议与信息")
            // recreate() destroys and rebuilds the activity, and the About heading must come back
            // with no further navigation.
            scenario.recreate()
            compose.waitFor("协议与信息")
            // The stack must be exactly My then About, so the tab tap leaves My as the root rather
            // than putting it on top of Home.
            check(scenario.read { it.container.controller.state.value.backStack } == listOf(AppRoute.My, AppRoute.About))
            // A back press on the restored stack pops About and shows My's heading, so the
            // restored stack also drives back handling.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("设置与帮助")
        }
    }

    @Test
    fun snapshotsOfAnotherVersionOrShapeAreRefused() {
        val about = NavigationSnapshot(backStack = listOf(AppRoute.My, AppRoute.About))
        // Encoding and then decoding gives back an equal snapshot, while a copy with version 2 and
        // text that is not JSON both decode to null.
        check(decodeNavigationSnapshot(about.encode()) == about)
        check(decodeNavigationSnapshot(about.copy(version = 2).encode()) == null)
        check(decodeNavigationSnapshot("{not json") == null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            val stack = scenario.read { activity ->
                val controller = activity.container.controller
                // Stacks navigate could not have built are refused: no root first, a second root, too deep.
                controller.restore(NavigationSnapshot(backStack = listOf(AppRoute.About)))
                controller.restore(NavigationSnapshot(backStack = listOf(AppRoute.Home, AppRoute.About, AppRoute.My)))
                // Home followed by 32 Help routes makes 33 entries, which is more than restore
                // accepts.
                controller.restore(NavigationSnapshot(backStack = listOf<AppRoute>(AppRoute.Home) + List(32) { AppRoute.Help }))
                // A well-formed stack that carries version 2 is refused here as well, so restore
                // checks the version and not only decodeNavigationSnapshot.
                controller.restore(NavigationSnapshot(version = 2, backStack = listOf(AppRoute.Home, AppRoute.Help)))
                controller.state.value.backStack
            }
            // After four refused restores, the stack is still the single Home root from launch,
            // and a failed check prints the stack.
            check(stack == listOf(AppRoute.Home)) { stack }
        }
    }

    @Test
    fun launchIntentsOpenScanExportAndMembership() {
        val tasks = AndroidScanTasks.get(AndroidHost.app)
        val task = runBlocking {
            // Registers a granted DCIM tree with read permission and creates an Images scan over
            // it, and task.value is the id sent as the "scan-task" extra.
            val folder = tasks.registerGrantedTree(
                android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
            tasks.create(ScanRequest("pages-open-scan", listOf(folder), ScanMode.Images))
        }
        // A known task id lands on the scan results, with the Home root under a photo
        // DiscoveryEntry that carries the same id.
        open("OPEN_SCAN", "scan-task" to task.value).use { scenario ->
            compose.waitFor("扫描结果")
            check(scenario.read { it.container.controller.state.value.backStack } ==
                listOf(AppRoute.Home, AppRoute.DiscoveryEntry(MediaType.Photo, task.value)))
        }
        // An unknown id only shows a toast and leaves the route at Home.
        open("OPEN_SCAN", "scan-task" to "no-such-task").use { scenario ->
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "扫描记录暂不可用" }
            check(scenario.read { it.container.controller.state.value.route } == AppRoute.Home)
        }
        // A video resource marked as recovered goes to the export flow, which reaches its step for
        // reading the free quota.
        open("OPEN_EXPORT", "export-resource" to "content://media/external/video/media/7", "export-recovered" to true).use {
            compose.waitFor("读取免费导出额度")
        }
        open("OPEN_MEMBERSHIP", "preview-resource" to "content://media/external/video/media/7", "preview-position-ms" to 5000L).use { scenario ->
            compose.waitFor("开通会员")
            check(scenario.read { it.container.controller.state.value.route } == AppRoute.Membership(MemberOrigin.Preview))
            // The 5000 ms preview position is kept in pendingVideoReturn under "position".
            check(scenario.read { it.pendingVideoReturn?.getLong("position") } == 5000L)
            // Once left, the page does not come back when the activity is recreated.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("开始扫描")
            // Back on Home, a recreation must not bring the membership page back.
            scenario.recreate()
            compose.waitFor("开始扫描")
            check(scenario.read { it.container.controller.state.value.route } == AppRoute.Home)
        }
    }
}
