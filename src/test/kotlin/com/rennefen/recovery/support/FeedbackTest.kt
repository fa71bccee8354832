/*
 * Covers the feedback and after-sales screens through SupportHost. SupportHost is started before
 * each test, shut down after it, and owns a fake backend that records left messages. The draft
 * test launches the app twice and expects the first session's input to be restored in the second.
 * The other two tests check how a submitted request reaches the backend and that input survives
 * both a missing type and a failed send.
 */
package com.rennefen.recovery.support

import com.rennefen.recovery.testing.AndroidHost
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.rennefen.recovery.testing.SupportHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {
    @get:Rule val compose = AndroidHost.composeRule()
    /**
     * The host shares the compose rule, so its waits and launches act on the same screens.
     */
    private val host = SupportHost(compose)

    @Before fun start() = host.start()
    @After fun stop() = host.shutdown()

    /**
     * Feedback is opened by content description, and the test waits for its save button.
     */
    private fun openFeedback() {
        compose.onNodeWithContentDescription("意见反馈").performClick()
        host.waitFor("保存反馈内容")
    }

    /** Job 12: the feedback draft (opened from the chat's 意见反馈) is kept across a restart. */
    @Test
    fun feedbackDraftIsKeptAcrossRestart() {
        // Each launch is closed by use before the next begins, so the second launch reads only
        // what the first one stored.
        host.openChat().use {
            openFeedback()
            // Text fields are found by their set-text action and taken in order: the first is the
            // content, the second the phone.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("导出后相册里找不到照片")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("13800000000")
            // Waiting for the saved notice makes sure the draft is written before the scenario
            // closes.
            host.waitFor("反馈内容已保存到本设备。")
        }
        host.openChat().use {
            openFeedback()
            host.waitFor("导出后相册里找不到照片")
            // Both fields reappear in the new session.
            host.waitFor("13800000000")
        }
    }

    /** Job 12: an after-sales request (我的 -> 售后与退款) reaches the backend's common/leaveMessage. */
    @Test
    fun afterSalesRequestReachesBackend() {
        host.launchToMy().use {
            compose.onNodeWithText("售后与退款").performScrollTo().performClick()
            host.waitFor("提交申请")
            // The request type is picked before anything is typed.
            compose.onNodeWithText("退款").performClick()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("会员重复扣费")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("13800000000")
            compose.onNodeWithText("提交申请").performClick()
            host.waitFor("已提交，我们会尽快联系您。")
            // single() requires that exactly one message was sent.
            val message = host.backend.leftMessages.single()
            // The backend receives the chosen type in 【】 on its own line ahead of the text.
            assertEquals("【退款】\n会员重复扣费", message.content)
            assertEquals("13800000000", message.phone)
            assertEquals("0", message.questionType)
        }
    }

    /** After-sales asks for a type first, and keeps the request when sending fails. */
    @Test
    fun afterSalesAsksForTypeAndKeepsRequestWhenSendingFails() {
        host.launchToMy().use {
            compose.onNodeWithText("售后与退款").performScrollTo().performClick()
            host.waitFor("提交申请")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("会员重复扣费")
            compose.onNodeWithText("提交申请").performClick()
            host.waitFor("请先选择问题类型")

            // Stopping the backend makes the next submit fail.
            host.backend.shutdown()
            compose.onNodeWithText("投诉").performClick()
            compose.onNodeWithText("提交申请").performClick()
            host.waitFor("售后申请提交失败，请确认网络已连接后重试。")
            // After the failure the typed text is still on screen.
            host.waitFor("会员重复扣费")
            // No message reached the backend, neither the untyped attempt nor the failed one.
            assertEquals(0, host.backend.leftMessages.size)
        }
    }
}
