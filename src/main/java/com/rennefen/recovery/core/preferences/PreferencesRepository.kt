/*
 * Contract for suspending reads and writes of the app's Appearance setting.
 */
package com.rennefen.recovery.core.preferences

import com.rennefen.recovery.app.Appearance

interface PreferencesRepository {
    suspend fun readAppearance(): Appearance
    suspend fun writeAppearance(appearance: Appearance)
}
