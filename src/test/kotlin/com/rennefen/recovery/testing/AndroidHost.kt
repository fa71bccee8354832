package com.rennefen.recovery.testing

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the part of Android that Robolectric leaves out: the manifest's content providers,
 * started services and bound services, and a screenshot of what an activity shows.
 */
object AndroidHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Compose's test rule, with the screens' effects on the main thread as the app's main
     * dispatcher runs them. Compose's test default is unconfined, so an effect that awaits a
     * worker's result would go on, and recompose, on that worker.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(MainThreadTestDispatcher())

    /**
     * Resumes at once on the main thread, as the unconfined test dispatcher does; from elsewhere it
     * queues on the test's scheduler, which the main clock or the main looper runs on the main
     * thread, whichever a test moves first. (Compose's rule takes only a TestDispatcher, whose
     * constructor kotlinx-coroutines-test keeps internal.)
     */
    @Suppress("INVISIBLE_REFERENCE")
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private class MainThreadTestDispatcher : TestDispatcher() {
        private val queue = StandardTestDispatcher()
        private val main = Handler(Looper.getMainLooper())
        override val scheduler get() = queue.scheduler
        override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            queue.dispatch(context, block)
            if (isDispatchNeeded(context)) main.post { scheduler.runCurrent() }
        }
    }

    fun installProviders() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /** Hands each service's binder to whoever binds it, as Android would. */
    fun bindServices(vararg services: Class<out Service>) {
        services.forEach { cls ->
            val intent = Intent(app, cls)
            val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, cls), binder)
        }
    }

    /** Runs the services the app asked to start; returns how many ran. */
    fun runStartedServices(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return count
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, ++count)
        }
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
