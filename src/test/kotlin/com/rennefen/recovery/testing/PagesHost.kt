package com.rennefen.recovery.testing

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.maintenance.PrivacyAuthorization

/** The app's private text store (AndroidPrivateTextStore) and small reads of the running app. */
object PagesHost {
    private val texts get() = AndroidHost.app.getSharedPreferences("private-text", Context.MODE_PRIVATE)

    fun storePrivacyRecord(json: String) = check(texts.edit().putString(PrivacyAuthorization.KEY, json).commit())
    fun privacyRecord(): String? = texts.getString(PrivacyAuthorization.KEY, null)
    fun acceptedRecord(revision: String) = """{"version":1,"acceptedRevision":"$revision","acceptedEpochMillis":1}"""

    fun <T> MainActivityScenario.read(block: (MainActivity) -> T): T {
        var value: Result<T>? = null
        onActivity { value = runCatching { block(it) } }
        return value!!.getOrThrow()
    }
}

typealias MainActivityScenario = ActivityScenario<MainActivity>

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) { shows(text, substring) }

/** The colour the activity's window shows at (x, y), drawn as the screen shows it. */
fun MainActivityScenario.pixel(x: Int, y: Int): Int {
    var color = 0
    onActivity {
        val view = it.window.decorView
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        color = bitmap.getPixel(x, y)
    }
    return color
}

/** Waits for something outside the UI, letting the main thread run between looks. */
fun ComposeTestRule.waitUntilRan(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }
