package com.rennefen.recovery

import android.content.Context
import android.os.Build
import com.rennefen.recovery.core.platform.LocalRegistrationDeviceIdentity
import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.platform.RegistrationDeviceIdentity
import com.rennefen.recovery.core.platform.RegistrationDeviceInfo

/**
 * The stored registration id of LocalRegistrationDeviceIdentity, described with this phone's
 * maker, model, system and app version. The description is given only while [allowed] holds
 * (network consent); otherwise every field reads as not provided.
 */
class AndroidRegistrationDeviceIdentity(
    context: Context,
    store: PrivateTextStore,
    allowed: () -> Boolean,
) : RegistrationDeviceIdentity by LocalRegistrationDeviceIdentity(store, {
    if (!allowed()) RegistrationDeviceInfo("", "", "", "") else RegistrationDeviceInfo(
        Build.MANUFACTURER.orEmpty(),
        Build.MODEL.orEmpty(),
        "Android ${Build.VERSION.RELEASE}",
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty(),
    )
})
