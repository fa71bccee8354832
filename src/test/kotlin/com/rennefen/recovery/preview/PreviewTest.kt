/*
 * Checks results previews under Robolectric on files placed in ResultsHost's fake storage. A
 * non-member's photo preview is watermarked in a FLAG_SECURE dialog, and a non-member's video
 * opens in VideoPlayerActivity cut to 5 s while a member's is not. Deep inspection of a photo that
 * carries an embedded JPEG adds a second photo. Each test starts from a fresh process state,
 * installs providers and storage, and ends the process afterwards. Where no button reaches a path,
 * the test calls the container's media library directly from the activity's lifecycleScope.
 */
package com.rennefen.recovery.preview

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.previewAccess
import kotlinx.coroutines.launch
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.rennefen.recovery.recovery.VideoPlayerActivity
import com.rennefen.recovery.recovery.DeepCacheService
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.ScanMode
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ResultsHost
import com.rennefen.recovery.testing.ResultsUi
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private val ui = ResultsUi(compose)

    @Before fun host() {
        ResultsHost.freshProcess()
        AndroidHost.installProviders()
        ResultsHost.installStorage()
    }

    @After fun leave() = ResultsHost.endProcess()

    @Test
    fun photoPreviewIsSecureAndWatermarkedForNonMembers() {
        // Two photos are stored so the preview counter shows a position out of 2.
        ResultsHost.photo("p1.jpg", 1_709_294_400_000L, 64, 48)
        ResultsHost.photo("p2.jpg", 1_709_294_401_000L, 64, 48)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.scanFolder(scenario)
            ui.wait { runCatching { ui.grid().performScrollToNode(hasContentDescription("照片 p1.jpg")) }.isSuccess }
            compose.onNodeWithContentDescription("照片 p1.jpg").performClick()
            ui.wait { ui.shows("照片预览") && ui.shows("普通预览 · 照片含水印，视频前 5 秒") }
            // The photo is decoded and drawn under the watermark, in a window kept from screenshots.
            ui.wait { compose.onAllNodesWithText("照片视频恢复 · 预览", useUnmergedTree = true).fetchSemanticsNodes().size >= 10 }
            // The counter may read 2 / 2 or 1 / 2, so either is accepted.
            ui.wait { ui.shows("2 / 2") || ui.shows("1 / 2") }
            ui.wait { !ui.shows("正在读取预览") }
            // The preview is a dialog, so FLAG_SECURE is checked on the latest dialog's window
            // rather than on the activity's window.
            val window = ShadowDialog.getLatestDialog().window!!
            check(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/preview.png")) }
        }
    }

    @Test
    fun nonMemberVideoPlaysInThePlayerCutToFiveSeconds() {
        // A 10-second MP4, so a 5 s cut shows up in the player's duration.
        ResultsHost.mp4("v1.mp4", 1_709_294_400_000L, 10)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.scanFolder(scenario, type = "视频恢复")
            ui.wait { runCatching { ui.grid().performScrollToNode(hasContentDescription("视频 v1.mp4")) }.isSuccess }
            compose.onNodeWithContentDescription("视频 v1.mp4").performClick()
            ui.wait { ui.shows("视频预览") && ui.shows("播放视频") }
            compose.onNodeWithText("播放视频").performClick()
            // Robolectric records started activities without launching them, so the intent is
            // taken from the shadow application and launched here by hand.
            var intent: Intent? = null
            ui.wait {
                intent = shadowOf(AndroidHost.app).nextStartedActivity
                intent?.component?.className == VideoPlayerActivity::class.java.name
            }
            // The player, as the app starts it: a 10 s video is cut at 5 s for a non-member.
            ActivityScenario.launch<VideoPlayerActivity>(intent).use { player ->
                var exo: Player? = null
                ui.wait {
                    // The PlayerView is found by walking the decor view; its player must be ready
                    // or ended with a duration of exactly 5,000 ms.
                    player.onActivity { exo = findPlayer(it.window.decorView)?.player }
                    (exo?.playbackState == Player.STATE_READY || exo?.playbackState == Player.STATE_ENDED) && exo?.duration == 5_000L
                }
                player.onActivity { check(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
            }
            // A member's preview, started the same way with the member rule, is not cut.
            val member = previewAccess(MemberEntitlement.Active(MemberPlan.Annual, "长期有效"))
            scenario.onActivity {
                // mediaLibrary is cast to PolicyAwareVideoPreview so playVideo can be called with
                // an explicit access rule.
                it.lifecycleScope.launch { (it.container.mediaLibrary as PolicyAwareVideoPreview).playVideo(intent!!.getStringExtra("resource")!!, member) }
            }
            ui.wait {
                intent = shadowOf(AndroidHost.app).nextStartedActivity
                intent?.component?.className == VideoPlayerActivity::class.java.name
            }
            ActivityScenario.launch<VideoPlayerActivity>(intent).use { player ->
                var exo: Player? = null
                ui.wait {
                    player.onActivity { exo = findPlayer(it.window.decorView)?.player }
                    exo?.playbackState == Player.STATE_READY || exo?.playbackState == Player.STATE_ENDED
                }
                // The full 10,000 ms duration shows that the member's video was not cut.
                check(exo!!.duration == 10_000L)
            }
        }
    }

    @Test
    fun deepInspectionAddsTheEmbeddedPhotoToTheResults() {
        // A photo file that carries a second, embedded JPEG after its own image.
        val inner = ResultsHost.jpeg(40, 30, android.graphics.Color.GREEN)
        // album.jpg is a blue 64 by 48 JPEG, then 64 zero bytes, then a green 40 by 30 JPEG.
        ResultsHost.files["album.jpg"] = ResultsHost.Entry(ResultsHost.jpeg(64, 48, android.graphics.Color.BLUE) + ByteArray(64) + inner, 1_709_294_400_000L, "image/jpeg")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.scanFolder(scenario)
            ui.wait { runCatching { ui.grid().performScrollToNode(hasContentDescription("照片 album.jpg")) }.isSuccess }
            // The results screen offers 深入检查 only for Unknown/OtherContainer photos, which its
            // filter never shows, so the check starts where that action would: MediaLibrary.deep.
            scenario.onActivity {
                val library = it.container.mediaLibrary!!
                it.lifecycleScope.launch {
                    // Takes the id of the latest images task and deep-inspects the only item on
                    // that task's first page.
                    val task = library.recentTask(ScanMode.Images)!!.id
                    library.deep(library.page(task, MediaFilter(), null, 0).items.single().id)
                }
            }
            // Deep inspection must start DeepCacheService, and then up to 30 s is allowed for a
            // second photo tile to appear.
            ui.wait { ResultsHost.runStarted(DeepCacheService::class.java) }
            ui.wait(30_000) { compose.onAllNodes(hasContentDescription("照片 ", substring = true), useUnmergedTree = true).fetchSemanticsNodes().size >= 2 }
        }
    }

    /**
     * Depth-first search for the first PlayerView under a view, returning null when none exists.
     */
    private fun findPlayer(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPlayer(view.getChildAt(it)) }
        else -> null
    }
}
