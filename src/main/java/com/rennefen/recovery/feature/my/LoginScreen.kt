/*
 * Renders the account screen, which offers WeChat login while no profile is loaded and a sign-out
 * button once one is. Account and privacy state are collected from the container as Compose state.
 * Local state tracks agreement, an error message and in-flight login or sign-out. The MutableState
 * holders for the error and busy flags are passed to loginWithWechatFlow and signOutAndLeave so
 * those calls can update them. Two local composables, Brand and Actions, are laid out either as
 * one scrolling column or as a centered brand with actions pinned to the bottom, depending on
 * window height and font scale.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.AgreementConsentLine
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.AppBrandMark
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.rememberAgreementAction
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.wechat_official

import kotlinx.coroutines.launch

/** 微信登录与退出登录页面。 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
) {
    // Both flows are collected as Compose state, so any change in account or privacy state
    // recomposes the whole screen, including the nested Brand and Actions.
    val state by container.account.state.collectAsState()
    val privacyState by container.privacy.state.collectAsState()
    val withdrawalRevision = privacyState.withdrawalRevision
    // 隐私授权撤回后重新要求勾选协议
    var agreed by rememberSaveable(withdrawalRevision) { mutableStateOf(false) }
    // Saved across configuration changes, unlike the two busy flags below. The MutableState object
    // itself is kept, not just the delegated var, so the login and sign-out helpers can write to
    // it.
    val errorMessageState = rememberSaveable { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Plain remember, so signingOut and loggingIn start false again whenever this composition is
    // recreated.
    val signingOutState = remember { mutableStateOf(false) }
    var signingOut by signingOutState
    val loggingInState = remember { mutableStateOf(false) }
    var loggingIn by loggingInState
    val scope = rememberCoroutineScope()
    // Remembered per onNavigate so the lambdas keep their identity across recompositions; a new
    // onNavigate produces new ones.
    val termsAction = remember(onNavigate) { { onNavigate(AppRoute.Legal(LegalType.Terms)) } }
    val privacyAction = remember(onNavigate) { { onNavigate(AppRoute.Legal(LegalType.Privacy)) } }
    // Rebuilt on each recomposition and shared by the agreement action and the consent line, so
    // both open the same two legal pages.
    val agreementLinks = listOf(
        AgreementLink(label = "用户协议", onOpen = termsAction),
        AgreementLink(label = "隐私政策", onOpen = privacyAction),
    )
    val agreementChecked = agreed
    // Only ever sets agreed to true, unlike the consent line's handler in Actions, which can also
    // clear it. Both handlers clear the local error message.
    val agreementOnAgreedChange = {
        agreed = true
        errorMessage = null
    }
    // Disabled while the account layer reports busy or while a login started on this screen is
    // pending.
    val agreementEnabled = !state.busy && !loggingIn
    val agreementOnLogin = {
        if (!loggingIn) {
            loggingIn = true
            scope.launch {
                // The screen closes only after a successful login. On failure, cancellation or
                // an unavailable login it stays open and shows the message; loggingIn is cleared
                // on every exit, so the button never stays stuck in its loading state.
                loginWithWechatFlow(container, onBack, errorMessageState, loggingInState)
            }
        }
    }
    // The returned action is what the WeChat button invokes. It receives the agreement state and
    // its setter, the links, the enabled flag, withdrawalRevision as reset token and
    // agreementOnLogin as the step to continue with.
    val agreementAction = rememberAgreementAction(accepted = agreementChecked, onAcceptedChange = agreementOnAgreedChange, links = agreementLinks, actionLabel = "使用微信登录", enabled = agreementEnabled, resetToken = withdrawalRevision, onContinue = agreementOnLogin)

    // Local composable that reads profile state from the enclosing scope. With no profile it shows
    // the app mark, the app title and a login prompt; otherwise it shows a person icon in a 72dp
    // rounded box, the display name and a signed-in subtitle.
    @Composable
    fun Brand() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (state.profile == null) {
                AppBrandMark(size = 72.dp)
            } else {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(22.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    RecoveryIconView(
                        icon = RecoveryIcon.Person,
                        modifier = Modifier.size(34.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Falls back to the app title only when there is no profile.
            Text(
                text = state.profile?.displayName ?: "照片视频恢复",
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 31.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (state.profile == null) "登录后查看会员权益" else "已通过微信登录",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }
    }

    @Composable
    fun Actions() {
        // A local error takes precedence over the account layer's error. For example, a message
        // written by the login helper hides an older state.error until toggling the agreement
        // clears errorMessage.
        val combinedError = errorMessage ?: state.error
        if (combinedError != null) {
            InlineStatus(text = combinedError, error = true)
            Spacer(Modifier.height(12.dp))
        }
        if (state.profile == null) {
            val wechatChecked = agreed
            val wechatEnabled = !state.busy && !loggingIn
            // Takes the checkbox value, so unlike agreementOnAgreedChange the user can also untick
            // the agreement here.
            val wechatOnAgreedChange: (Boolean) -> Unit = {
                agreed = it
                errorMessage = null
            }
            AgreementConsentLine(checked = wechatChecked, onChecked = wechatOnAgreedChange, links = agreementLinks, enabled = wechatEnabled, centered = true)
            Spacer(Modifier.height(4.dp))
            val primaryShape = RoundedCornerShape(14.dp)
            // Clicks go through agreementAction rather than calling agreementOnLogin directly.
            Button(
                onClick = agreementAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                enabled = wechatEnabled,
                shape = primaryShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
            ) {
                // Driven by the enabled flag rather than loggingIn, so the spinner and 正在打开微信 also
                // show whenever state.busy is true for any other reason.
                if (wechatEnabled) {
                    Image(
                        painter = painterResource(Res.drawable.wechat_official),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(6.dp)),
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(21.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(if (wechatEnabled) "微信登录" else "正在打开微信", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
            }
        } else {
            val logoutEnabled = !signingOut
            // signingOut is not set in this handler. It is passed as signingOutState to
            // signOutAndLeave, and the button disables only if that call updates it. The state
            // arguments come in a different order than in loginWithWechatFlow.
            val logoutOnClick = {
                if (!signingOut) {
                    scope.launch {
                        // The screen closes only after sign-out succeeds. A failure keeps the
                        // user here and shows the message.
                        signOutAndLeave(container, onBack, signingOutState, errorMessageState)
                    }
                }
            }
            OutlinedButton(
                onClick = logoutOnClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = logoutEnabled,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(if (signingOut) "正在退出" else "退出登录")
            }
        }
    }

    // BoxWithConstraints supplies maxHeight for the compact check, and TopCenter centers the
    // width-capped column horizontally.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 矮屏或大字号时整体改为可滚动布局
        val compactLayout = maxHeight < 600.dp || LocalDensity.current.fontScale >= 1.5f
        // Width is capped at 520dp. On an 800dp-wide window, the content therefore sits centered
        // with 140dp free on each side.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar holding only a back button. It appears in both layouts and is at least 56dp
            // tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { contentDescription = "返回" },
                ) {
                    RecoveryIconView(
                        icon = RecoveryIcon.Back,
                    )
                }
            }
            // compactLayout is true for a 560dp-tall window at any font scale, or for an
            // 800dp-tall window at fontScale 1.5. An 800dp window at fontScale 1.3 uses the split
            // layout.
            if (compactLayout) {
                // weight(1f) gives the scroll area all the height below the top bar.
                // verticalScroll comes before padding, so the padding scrolls with the content.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 28.dp)
                        .padding(top = 24.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Brand()
                    Spacer(Modifier.height(28.dp))
                    Actions()
                }
            } else {
                // The weighted Box takes whatever height remains after the top bar and the actions
                // column, and centers Brand in it. This keeps the actions pinned 40dp above the
                // bottom edge.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Brand()
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp)
                        .padding(bottom = 40.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Actions()
                }
            }
        }
    }
}
