package com.rennefen.recovery.testing

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.robolectric.Robolectric

/** Plays the part of Android that Robolectric leaves out: the manifest's content providers. */
object AndroidHost {
    fun installProviders() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
}
