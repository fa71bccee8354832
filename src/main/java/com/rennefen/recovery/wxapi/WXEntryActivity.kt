package com.rennefen.recovery.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rennefen.recovery.commerce.AndroidCommerceBridge

/**
 * WeChat returns sign-in and payment results to this activity; the intent is handed to the
 * current commerce bridge, which matches it to its pending request, and the activity closes.
 */
open class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidCommerceBridge.current?.handle(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        AndroidCommerceBridge.current?.handle(intent)
        finish()
    }
}
