/*
 * Opens each LegalType from the About page's agreements list, checks that the route becomes Legal
 * for that type, and waits for the detail page to show the document's own title and a version row
 * before going back. It then opens the privacy document, scrolls to a link that names the
 * personal-information list, and checks that tapping it pushes that document onto the in-app
 * stack.
 */
package com.rennefen.recovery.feature.legal

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.core.support.RecoveryLegalDocuments
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.PagesHost.read
import com.rennefen.recovery.testing.waitFor
import com.rennefen.recovery.testing.waitUntilRan
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegalDocumentsTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
    }

    @Test
    fun aboutOpensEachLegalDocumentAndItsLinks() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("关于").performScrollTo().performClick()
            // Each back press returns to the agreements list, so every pass starts by waiting for
            // the list heading.
            LegalType.entries.forEach { type ->
                compose.waitFor("协议与信息")
                compose.onNodeWithText(type.title).performScrollTo().performClick()
                // Polls the controller route until it is Legal for the tapped type.
                compose.waitUntilRan { scenario.read { it.container.controller.state.value.route } == AppRoute.Legal(type) }
                compose.waitFor("协议详情")
                compose.waitFor(RecoveryLegalDocuments.document(type).title)
                compose.waitFor("协议版本")
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            }
            // A link naming another document opens it inside the app.
            compose.waitFor("协议与信息")
            compose.onNodeWithText(LegalType.Privacy.title).performScrollTo().performClick()
            // The document's scrollable list may not have composed the link yet, so it is scrolled
            // into place before the tap.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("个人信息收集清单"))
            compose.onNodeWithText("个人信息收集清单").performClick()
            compose.waitUntilRan {
                // Only the last two entries are compared, because My and About lie below them on
                // the stack.
                scenario.read { it.container.controller.state.value.backStack }.takeLast(2) ==
                    listOf(AppRoute.Legal(LegalType.Privacy), AppRoute.Legal(LegalType.PersonalInformation))
            }
            // This heading comes from the linked personal-information document, so it confirms
            // that the document opened.
            compose.waitFor("一、账号注册与登录")
        }
    }
}
