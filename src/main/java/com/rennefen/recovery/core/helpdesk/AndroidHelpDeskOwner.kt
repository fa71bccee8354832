package com.rennefen.recovery.core.helpdesk

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.dranotia.compose.AndroidVisitorTokenStore
import com.dranotia.compose.CustomerSupportConfiguration
import com.dranotia.compose.PwVisitorSupportClient
import com.rennefen.recovery.core.platform.PlatformInfo

/**
 * Keeps the app's [RecoveryHelpDesk] across configuration changes. [attach] binds the current
 * activity for the pickers and returns the desk; it is closed when the owner is cleared.
 */
class AndroidHelpDeskOwner : ViewModel() {
    private var desk: RecoveryHelpDesk? = null

    fun attach(activity: ComponentActivity, platform: PlatformInfo): RecoveryHelpDesk {
        SupportAndroidRuntime.attach(activity)
        desk?.let { return it }
        val context = activity.applicationContext
        val configuration = HelpDeskSettings.server()?.let { server ->
            CustomerSupportConfiguration(
                server = server,
                widgetKey = HelpDeskSettings.widgetKey(),
                appName = context.applicationInfo.loadLabel(context.packageManager).toString(),
                appVersion = platform.appVersion,
                packageName = context.packageName,
                platform = "android",
                osVersion = platform.version,
                deviceModel = Build.MODEL,
            )
        }
        return RecoveryHelpDesk(
            configuration = configuration,
            store = AndroidVisitorTokenStore(context),
            factory = { config, listener -> PwVisitorSupportClient(context, config, listener) },
        ).also { desk = it }
    }

    override fun onCleared() {
        desk?.close()
        desk = null
    }
}

/**
 * Where the help-desk server is: settings read from a JVM system property, or the environment
 * variable of the same name in upper case with '_' for '.'. Without a server the desk stays
 * unconfigured.
 */
object HelpDeskSettings {
    const val SERVER_SETTING = "recovery.helpdesk.server"
    const val WIDGET_KEY_SETTING = "recovery.helpdesk.widgetKey"

    fun server(): String? = setting(SERVER_SETTING)

    fun widgetKey(): String = setting(WIDGET_KEY_SETTING).orEmpty()

    private fun setting(name: String): String? =
        (System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')))
            ?.trim()?.takeIf(String::isNotEmpty)
}
