/*
 * Persists the Appearance choice as its enum name under one fixed key in a PrivateTextStore.
 */
package com.rennefen.recovery.core.preferences

import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.core.platform.PrivateTextStore

class StoredPreferencesRepository(
    private val store: PrivateTextStore,
) : PreferencesRepository {
    /**
     * A missing key, or a stored name that matches no current Appearance entry, falls back to
     * Dark.
     */
    override suspend fun readAppearance(): Appearance =
        store.read(AppearanceKey)?.let { value -> Appearance.entries.firstOrNull { it.name == value } }
            ?: Appearance.Dark

    override suspend fun writeAppearance(appearance: Appearance) {
        store.write(AppearanceKey, appearance.name)
    }

    private companion object {
        const val AppearanceKey = "appearance.v1"
    }
}
