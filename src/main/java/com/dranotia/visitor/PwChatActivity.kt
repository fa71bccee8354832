package com.dranotia.visitor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dranotia.compose.AndroidVisitorTokenStore
import com.dranotia.compose.CustomerSupportConfiguration
import com.dranotia.compose.CustomerSupportViewModel
import com.dranotia.compose.DranoTiaChat
import com.dranotia.compose.PwChatAppearance
import com.dranotia.compose.PwVisitorSupportClient
import com.dranotia.compose.VisitorTokenStore
import com.dranotia.compose.supportTokenKey
import java.util.UUID

/**
 * The built-in chat page opened from a notice, a popup or a notification: it hosts the Compose
 * chat ([DranoTiaChat]) for the visitor [DranoTia.init] set up, sharing that visitor's token.
 * Without init it shows the chat as not configured.
 */
class PwChatActivity : ComponentActivity() {
    private val model: CustomerSupportViewModel by viewModels {
        viewModelFactory {
            initializer {
                val visitor = DranoTia.chatConfig
                val scope = DranoTia.chatScope
                val configuration = visitor?.let {
                    CustomerSupportConfiguration(
                        server = it.server,
                        widgetKey = it.widgetKey,
                        nickname = it.nickname.ifBlank { null },
                        userNo = it.userNo,
                        deviceId = it.deviceId,
                        appId = it.appId,
                        appName = it.appName,
                        appVersion = it.appVersion,
                        packageName = it.packageName,
                        platform = it.platform,
                        osVersion = it.osVersion,
                        deviceModel = it.deviceModel,
                    )
                }
                val local = AndroidVisitorTokenStore(applicationContext)
                val session = DranoTia.store
                CustomerSupportViewModel(
                    configuration = configuration,
                    scope = scope,
                    store = if (configuration != null && session != null) SessionTokenStore(session, supportTokenKey(configuration, scope), local) else local,
                    factory = { config, listener -> PwVisitorSupportClient(applicationContext, config, listener) },
                    requestId = { UUID.randomUUID().toString() },
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                DranoTiaChat(model, PwChatAppearance(), onBack = ::finish, onFeedback = ::finish)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        PwNotifier.chatForeground = true
    }

    override fun onPause() {
        PwNotifier.chatForeground = false
        super.onPause()
    }

    /** The visitor token lives in DranoTia's encrypted session store; other keys stay local. */
    private class SessionTokenStore(
        private val session: PwVisitorSessionStore,
        private val tokenKey: String,
        private val other: VisitorTokenStore,
    ) : VisitorTokenStore {
        override fun getString(key: String): String? = if (key == tokenKey) session.getToken() else other.getString(key)
        override fun putString(key: String, value: String) = if (key == tokenKey) session.setToken(value) else other.putString(key, value)
        override fun remove(key: String) = if (key == tokenKey) session.clear() else other.remove(key)
    }
}
