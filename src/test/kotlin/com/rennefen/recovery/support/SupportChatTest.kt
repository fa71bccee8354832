package com.rennefen.recovery.support

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.stubs.helpdesk.HelpDeskServer
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import java.io.File
import org.junit.After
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
    @get:Rule val compose = createEmptyComposeRule()
    private val helpDesk = HelpDeskServer()
    private val backend = BackendServer()

    @Before fun host() {
        AndroidHost.installProviders()
        System.setProperty("recovery.helpdesk.server", helpDesk.start())
        System.setProperty("recovery.backend.baseUrl", backend.start())
    }
    @After fun stop() { helpDesk.shutdown(); backend.shutdown() }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun explore() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { shows("隐私保护提示") }
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitUntil(10_000) { shows("照片视频恢复") }
            compose.onAllNodesWithText("我的")[0].performClick()
            compose.waitUntil(10_000) { shows("联系客服") }
            compose.onAllNodesWithText("联系客服")[0].performClick()
            try {
                compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); helpDesk.visitors.isNotEmpty() }
            } finally {
                println(compose.onRoot(useUnmergedTree = false).printToString())
                scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/support.png")) }
            }
            val conv = helpDesk.visitors.single().conversationId
            compose.waitUntil(15_000) { helpDesk.socketCount(conv) > 0 }
            compose.onNode(hasSetTextAction()).performTextInput("你好，客服")
            compose.onNodeWithContentDescription("发送").performClick()
            compose.waitUntil(15_000) { helpDesk.messages(conv).isNotEmpty() }
            println(helpDesk.messages(conv))
            helpDesk.postAgentReply(conv, "您好，请问有什么可以帮您")
            compose.waitUntil(15_000) { shows("您好，请问有什么可以帮您") }
            println(compose.onRoot(useUnmergedTree = false).printToString())
            scenario.onActivity { AndroidHost.screenshot(it, File("target/screenshots/support2.png")) }
        }
    }
}
