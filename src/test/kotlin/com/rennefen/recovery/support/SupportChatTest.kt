/*
 * Exercises the customer-service chat against SupportHost's fake help desk. The fake records
 * visitors with their tokens and conversations, messages with sequence numbers, uploaded media and
 * open sockets. It can also post agent replies or expire a token. The tests cover sending text and
 * an image, renewing an expired token, connecting only after consent and only while the chat page
 * is shown, holding a popup until the chat is left, and opening an agent's video. Because server
 * and socket state change asynchronously, checks go through host.until rather than direct asserts.
 */
package com.rennefen.recovery.support

import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dranotia.visitor.PwVideoActivity
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.SupportHost
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportChatTest {
    /**
     * This rule drives the screens and is handed to SupportHost.
     */
    @get:Rule val compose = AndroidHost.composeRule()
    private val host = SupportHost(compose)

    @Before fun start() = host.start()
    @After fun stop() = host.shutdown()

    /** Job 11: connect, send text with an emoji, get the agent's reply over the socket, send an image. */
    @Test
    fun chatConnectsSendsAndReceives() {
        // openChat yields a scenario that use closes at the end of the block.
        host.openChat().use { scenario ->
            host.until { host.helpDesk.visitors.singleOrNull()?.token in host.storedTokens() }
            val visitor = host.helpDesk.visitors.single()
            val conversation = visitor.conversationId

            // The emoji chosen from the panel is appended to the typed text, giving one message.
            compose.onNode(hasSetTextAction()).performTextInput("你好，客服")
            compose.onNodeWithContentDescription("表情").performClick()
            compose.onNodeWithText("😀").performClick()
            compose.onNodeWithContentDescription("发送").performClick()
            host.waitFor("你好，客服😀")
            // The message shows before the server's answer reaches the chat state.
            host.until { host.chatState(scenario).messages.any { it.content == "你好，客服😀" } && host.helpDesk.messages(conversation).isNotEmpty() }
            val sent = host.helpDesk.messages(conversation).single()
            assertEquals("你好，客服😀", sent.content)
            // The local message carries the server's seq, which ties the row to the server record.
            assertEquals(sent.seq, host.chatState(scenario).messages.single { it.content == sent.content }.sequence)

            // Waits for an open socket, because the agent's reply is expected to arrive over it.
            host.until { host.helpDesk.socketCount(conversation) > 0 }
            host.helpDesk.postAgentReply(conversation, "您好，请问有什么可以帮您")
            host.waitFor("您好，请问有什么可以帮您")

            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("图片").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                // Peeking leaves the photo-picker intent queued for answerImagePicker to answer.
                assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(it).peekNextStartedActivityForResult().intent.action)
                host.answerImagePicker(it)
            }
            host.waitFor("发送这张图片？")
            compose.onNodeWithText("发送").performClick()
            // The pending image is cleared once an image message is in the chat state.
            host.until { host.chatState(scenario).let { it.image == null && it.messages.any { m -> m.type == "image" } } }
            val image = host.helpDesk.messages(conversation).single { it.msgType == "image" }
            assertEquals("image", host.helpDesk.media.single().kind)
            // The sent message's content embeds the URL of the upload the server recorded.
            assertTrue(image.content.contains(host.helpDesk.media.single().url))
            assertEquals(image.seq, host.chatState(scenario).messages.single { it.type == "image" }.sequence)
            // The pending row is gone and the sent image shows in the conversation.
            host.until {
                // host::shows serves as the predicate: none of the three pending-upload texts may
                // remain.
                listOf("发送这张图片？", "正在上传图片…", "正在发送图片…").none(host::shows) &&
                    compose.onAllNodesWithContentDescription("图片，点击预览").fetchSemanticsNodes().isNotEmpty()
            }
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/support-chat.png")) }
        }
    }

    /** An expired token (401 on the sync an agent's message starts) is renewed: a new visitor, its token kept and reused on restart. */
    @Test
    fun expiredTokenIsRenewed() {
        host.openChat().use {
            // Before renewal there is exactly one visitor.
            val first = host.helpDesk.visitors.single()
            host.until { host.helpDesk.socketCount(first.conversationId) > 0 }
            // The token is expired first, so the sync set off by the following reply meets the
            // 401.
            host.helpDesk.expireToken(first.token)
            host.helpDesk.postAgentReply(first.conversationId, "会话即将过期")
            // The reply's sync (or, if one was already running, the next timed one) meets the 401.
            host.until(Duration.ofSeconds(1)) { host.helpDesk.visitors.size == 2 }
            val renewed = host.helpDesk.visitors.last()
            host.until { host.helpDesk.socketCount(renewed.conversationId) > 0 }
            // Only the renewed token is stored, and the old one is gone.
            assertEquals(listOf(renewed.token), host.storedTokens().toList())
        }
        // On a second launch the stored renewed token is reused, so no third visitor is created.
        host.openChat().use {
            val renewed = host.helpDesk.visitors.last()
            host.until { host.helpDesk.socketCount(renewed.conversationId) > 0 }
            assertEquals(2, host.helpDesk.visitors.size)
        }
    }

    /** The chat connects only after consent, and only while its page is shown. */
    @Test
    fun chatWaitsForConsentAndItsPage() {
        // MainActivity is launched directly rather than through openChat, so the consent prompt
        // appears.
        ActivityScenario.launch(MainActivity::class.java).use {
            host.waitFor("暂不同意，使用本机功能")
            compose.onNodeWithText("暂不同意，使用本机功能").performClick()
            host.waitFor("照片视频恢复")
            compose.onAllNodesWithText("我的")[0].performClick()
            host.waitFor("联系客服")
            compose.onAllNodesWithText("联系客服")[0].performClick()
            host.waitFor("暂不同意，返回")
            // Declining at the chat entry returns to the previous page without creating a visitor.
            compose.onNodeWithText("暂不同意，返回").performClick()
            host.waitFor("售后与退款")
            assertEquals(0, host.helpDesk.visitors.size)
            // A second tap on 联系客服 offers consent again.
            compose.onAllNodesWithText("联系客服")[0].performClick()
            host.waitFor("同意并继续")
            // Agreeing continues into the chat, which then connects.
            compose.onNodeWithText("同意并继续").performClick()
            host.until { host.helpDesk.visitors.size == 1 }
            val conversation = host.helpDesk.visitors.single().conversationId
            host.until { host.helpDesk.socketCount(conversation) > 0 }
            compose.onNodeWithContentDescription("返回").performClick()
            // Leaving the chat page closes its socket.
            host.until { host.helpDesk.socketCount(conversation) == 0 }
        }
    }

    /** An agent's popup waits while the chat is shown and shows once the visitor leaves it; its button opens its link. */
    @Test
    fun popupShowsAfterLeavingTheChat() {
        host.openChat().use { scenario ->
            val conversation = host.helpDesk.visitors.single().conversationId
            host.until { host.helpDesk.socketCount(conversation) > 0 }
            // A message of type popup carries its title, button text and a url action in the
            // payload.
            host.helpDesk.postAgentReply(conversation, "会员限时优惠", "popup", buildJsonObject {
                put("title", "会员限时优惠")
                put("button_text", "查看详情")
                put("action", buildJsonObject { put("type", "url"); put("url", "https://example.com/promo") })
            })
            host.until { host.chatState(scenario).messages.any { it.type == "popup" } }
            // While the chat is shown, the popup is stored but not displayed.
            assertFalse(host.shows("关闭"))
            compose.onNodeWithContentDescription("返回").performClick()
            host.waitFor("关闭")
            compose.onNodeWithText("查看详情").performClick()
            host.until { !host.shows("关闭") }
            // The link is opened as an activity started from the application, read here from its
            // shadow.
            val opened = shadowOf(AndroidHost.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://example.com/promo", opened.dataString)
        }
    }

    /** Tapping an agent's video opens PwVideoActivity on the server's media URL. */
    @Test
    fun videoPlaysInVideoActivity() {
        host.openChat().use {
            val conversation = host.helpDesk.visitors.single().conversationId
            host.until { host.helpDesk.socketCount(conversation) > 0 }
            // The agent's video message is a JSON string with a relative media path.
            host.helpDesk.postAgentReply(conversation, """{"type":"video","url":"/media/agent_demo.mp4","size":2048,"mime":"video/mp4"}""", "video")
            host.waitFor("▶")
            compose.onNodeWithText("▶").performClick()
            val started = shadowOf(AndroidHost.app).nextStartedActivity
            assertEquals(PwVideoActivity::class.java.name, started.component?.className)
            // The player receives the server base from the recovery.helpdesk.server system
            // property followed by the relative path.
            assertEquals(System.getProperty("recovery.helpdesk.server") + "/media/agent_demo.mp4", started.getStringExtra(PwVideoActivity.EXTRA_URL))
        }
    }
}
