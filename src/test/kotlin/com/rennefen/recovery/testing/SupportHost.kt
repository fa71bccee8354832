package com.rennefen.recovery.testing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dranotia.compose.CustomerSupportUiState
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.helpdesk.HelpDeskSessionState
import com.rennefen.recovery.core.helpdesk.RecoveryHelpDesk
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.stubs.helpdesk.HelpDeskServer
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Support-area harness: the two stand-ins, the way into the chat, and the system photo picker's answer. */
class SupportHost(private val compose: ComposeTestRule) {
    val helpDesk = HelpDeskServer()
    val backend = BackendServer()

    fun start() {
        AndroidHost.installProviders()
        System.setProperty("recovery.helpdesk.server", helpDesk.start())
        System.setProperty("recovery.backend.baseUrl", backend.start())
    }

    fun shutdown() {
        helpDesk.shutdown()
        backend.shutdown()
    }

    fun shows(text: String) = compose.shows(text)

    fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /**
     * Waits on a condition outside the UI, running the main looper (the chat's callbacks) meanwhile;
     * [clockStep] also moves the looper's clock on each look, so the chat's timed polls come due.
     */
    fun until(clockStep: Duration = Duration.ZERO, condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(clockStep)
        condition()
    }

    /** Launches the app, accepts the consent prompt when asked and opens 我的. */
    fun launchToMy(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { shows("隐私保护提示") || shows("照片视频恢复") }
        if (shows("同意并继续")) compose.onNodeWithText("同意并继续").performClick()
        waitFor("照片视频恢复")
        compose.onAllNodesWithText("我的")[0].performClick()
        waitFor("联系客服")
        return scenario
    }

    /** 我的 -> 联系客服, until the chat's input shows. */
    fun openChat(): ActivityScenario<MainActivity> = launchToMy().also {
        compose.onAllNodesWithText("联系客服")[0].performClick()
        waitFor("请输入消息")
    }

    /** The chat session's state as the page shows it. */
    fun chatState(scenario: ActivityScenario<MainActivity>): CustomerSupportUiState {
        var state: CustomerSupportUiState? = null
        scenario.onActivity {
            val desk = it.container.helpDesk as RecoveryHelpDesk
            state = (desk.state.value as HelpDeskSessionState.Chat).model.state.value
        }
        return state!!
    }

    /** The visitor tokens the app keeps on the device. */
    fun storedTokens(): Collection<Any?> =
        AndroidHost.app.getSharedPreferences("dranotia.visitor.tokens", Context.MODE_PRIVATE).all.values

    /** Answers the photo picker the app opened with a small JPEG written here, as a content Uri. */
    fun answerImagePicker(activity: Activity) {
        val file = File(activity.cacheDir, "picked.jpg")
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = Uri.parse("content://com.android.providers.media.photopicker/media/picked.jpg")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker was opened" }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
