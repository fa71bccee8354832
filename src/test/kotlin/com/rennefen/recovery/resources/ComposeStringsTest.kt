/*
 * Calls the suspending getString inside runBlocking after the test providers are installed. The
 * last key takes an argument, so substitution into the text is checked as well.
 */
package com.rennefen.recovery.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import com.rennefen.recovery.testing.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One key of each .cvr file, read back through the Compose resources reader. */
@RunWith(RobolectricTestRunner::class)
class ComposeStringsTest {
    @Before
    fun host() = AndroidHost.installProviders()

    @Test
    fun eachStringFileReadsBackItsText() = runBlocking {
        assertEquals("易恢复", getString(Res.string.app_name))
        assertEquals("关于我们", getString(Res.string.ui_about))
        assertEquals("关于应用", getString(Res.string.support_about))
        assertEquals("第3步", getString(Res.string.support_guide_step, "3"))
    }
}
