/*
 * Tests shared dialog and primary-button behaviour through real pages: the cache-cleaning and
 * privacy-withdrawal dialogs on About, the save button on the manual request page, and the
 * folder-pick button on the directory guide. The dialog checks watch one preview cache file, which
 * must outlast each dismissal and be deleted only by the primary action. The button checks read
 * the controller route and Robolectric's record of started activities to confirm that a disabled
 * or loading button does nothing.
 */
package com.rennefen.recovery.design

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.PagesHost.read
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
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
class DesignKitTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
    }

    @Test
    fun dialogsCloseWithoutActingAndTheirActionActs() {
        // The file is 4096 bytes and backdated 120,000 ms, two minutes, which is old enough for
        // the final cleaning step to delete it.
        val preview = File(AndroidHost.app.cacheDir, "decoded-previews/old.bin").apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(4096)); setLastModified(System.currentTimeMillis() - 120_000)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            scenario.onActivity { it.container.controller.navigate(AppRoute.About) }
            compose.waitFor("协议与信息")
            // The close icon and the secondary action both dismiss; nothing is cleaned.
            listOf({ compose.onNodeWithContentDescription("关闭").performClick() }, { compose.onNodeWithText("取消").performClick() })
                .forEach { dismiss ->
                    compose.onNodeWithText("清理缓存").performScrollTo().performClick()
                    compose.waitFor("清理缓存？")
                    dismiss()
                    compose.waitUntil(10_000) { !compose.shows("清理缓存？") }
                    // The dialog is gone, yet the file still exists, so dismissing ran no
                    // cleaning.
                    check(preview.exists())
                }
            compose.onNodeWithText("撤回隐私授权").performScrollTo().performClick()
            compose.waitFor("撤回隐私授权？")
            compose.onNodeWithText("保留授权").performClick()
            compose.waitUntil(10_000) { !compose.shows("撤回隐私授权？") }
            // Keeping consent leaves network use permitted.
            check(scenario.read { it.container.privacy.permitsNetwork })
            // The primary action closes the dialog and runs.
            compose.onNodeWithText("清理缓存").performScrollTo().performClick()
            compose.waitFor("清理缓存？")
            // The page row and the dialog's confirm button share the text "清理缓存", and the dialog's
            // button is taken as the last match.
            compose.onAllNodesWithText("清理缓存").onLast().performClick()
            // Waits up to 10 seconds for both the closed dialog and the deleted file.
            compose.waitUntil(10_000) { !compose.shows("清理缓存？") && !preview.exists() }
        }
    }

    @Test
    fun primaryButtonIgnoresClicksWhileDisabledOrLoading() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            scenario.onActivity { it.container.controller.navigate(AppRoute.ManualRequest()) }
            compose.waitFor("选择恢复项目")
            // Nothing chosen: the save button is disabled and a tap leaves the page as it is.
            compose.onNodeWithText("保存并继续").assertIsNotEnabled().performClick()
            compose.waitForIdle()
            // The comparison uses a fresh ManualRequest(), so it relies on value equality of the
            // route.
            check(scenario.read { it.container.controller.state.value.route } == AppRoute.ManualRequest())

            // While the folder pick runs the button shows it is loading, and a tap starts no second pick.
            scenario.onActivity { it.container.controller.navigate(AppRoute.DirectoryGuide) }
            compose.onNodeWithText("选择目录并开始扫描").performClick()
            compose.waitFor("正在准备")
            // The first tap started an ACTION_OPEN_DOCUMENT_TREE pick, and reading
            // nextStartedActivityForResult removes it from Robolectric's record.
            val pick = scenario.read { shadowOf(it).nextStartedActivityForResult }
            check(pick.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE)
            compose.onNodeWithText("正在准备").performClick()
            compose.waitForIdle()
            // An empty record after tapping the loading button means no second pick was started.
            check(scenario.read { shadowOf(it).nextStartedActivityForResult } == null)
            // Returning RESULT_CANCELED for the pick must show the cancel message and enable the
            // button again.
            scenario.onActivity { shadowOf(it).receiveResult(pick.intent, Activity.RESULT_CANCELED, null) }
            compose.waitFor("已取消选择，尚未开始扫描。")
            compose.onNodeWithText("选择目录并开始扫描").assertIsEnabled()
        }
    }
}
