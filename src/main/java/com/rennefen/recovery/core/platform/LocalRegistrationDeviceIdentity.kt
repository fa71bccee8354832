/*
 * Wires a persistent device identity to one fixed key in the given private text store.
 */
package com.rennefen.recovery.core.platform

import kotlin.random.Random

/**
 * New ids are "recovery-" followed by 16 random bytes, each written as two lowercase hex digits,
 * so 32 hex characters in all.
 */
class LocalRegistrationDeviceIdentity(
    store: PrivateTextStore,
    information: suspend () -> RegistrationDeviceInfo = {
        RegistrationDeviceInfo("", "", "", "")
    }
) : RegistrationDeviceIdentity by PersistentRegistrationDeviceIdentity(
    storage = PrivateTextRegistrationIdentityStorage(
        store,
        "registration.device-id.v1"
    ),
    generate = {
        "recovery-" + Random.nextBytes(16).joinToString("") { byte ->
            byte.toUByte().toString(16).padStart(2, '0')
        }
    },
    information = information
)
