/*
 * Checks the About page: the version line matches the installed package's versionName, the
 * record-number row sends a view intent and shows a message when no activity can handle it, and
 * cache cleaning removes only old, finished preview files. Three files seeded under
 * decoded-previews give the sizes that the page must show before and after cleaning.
 */
package com.rennefen.recovery.feature.about

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.maintenance.cacheSizeLabel
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
import com.rennefen.recovery.testing.waitUntilRan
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
class AboutTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
    }

    /**
     * Creates a file of the given size under decoded-previews and backdates its modification time
     * by ageMillis.
     */
    private fun cacheFile(name: String, bytes: Int, ageMillis: Long) =
        File(AndroidHost.app.cacheDir, "decoded-previews/$name").apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)); setLastModified(System.currentTimeMillis() - ageMillis)
        }

    @Test
    fun aboutShowsVersionOpensIcpRecordAndCleansCache() {
        val old = cacheFile("old.bin", 2048, 120_000)
        val recent = cacheFile("recent.bin", 100, 0)
        val pending = cacheFile("part.pending", 50, 120_000)
        val version = AndroidHost.app.packageManager.getPackageInfo(AndroidHost.app.packageName, 0).versionName
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor("开始扫描")
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("关于").performScrollTo().performClick()
            compose.waitFor("版本 $version")
            // The shown size counts all three files: 2048 + 100 + 50 = 2198 bytes, including the
            // pending one.
            compose.waitFor(cacheSizeLabel(2198))

            // The ICP row goes through the external link service to the browser.
            compose.onNodeWithText("ICP备案号").performScrollTo().performClick()
            // peekNextStartedActivity leaves the intent in place, and the nextStartedActivity read
            // below consumes it.
            compose.waitUntilRan { shadowOf(AndroidHost.app).peekNextStartedActivity() != null }
            val view = shadowOf(AndroidHost.app).nextStartedActivity
            check(view.action == Intent.ACTION_VIEW && view.dataString == "https://beian.miit.gov.cn/") { view }
            // Without a browser the page says so.
            shadowOf(AndroidHost.app).checkActivities(true)
            compose.onNodeWithText("ICP备案号").performScrollTo().performClick()
            compose.waitFor("暂时无法打开浏览器，请稍后重试")

            // Cleaning removes old preview files and keeps recent and in-progress ones.
            compose.onNodeWithText("清理缓存").performScrollTo().performClick()
            compose.waitFor("清理缓存？")
            compose.onAllNodesWithText("清理缓存").onLast().performClick()
            // 2048 freed is old.bin alone, and the 150 remaining is recent.bin's 100 plus the
            // 50-byte pending file.
            compose.waitFor("已释放 ${cacheSizeLabel(2048)}")
            compose.waitFor(cacheSizeLabel(150))
            check(!old.exists() && recent.exists() && pending.exists())
        }
    }
}
