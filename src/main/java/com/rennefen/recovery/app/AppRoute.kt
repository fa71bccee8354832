package com.rennefen.recovery.app

import kotlinx.serialization.json.Json

/**
 * Unknown keys in stored snapshots are ignored rather than failing the decode.
 */
private val snapshotJson = Json { ignoreUnknownKeys = true }

fun NavigationSnapshot.encode(): String = snapshotJson.encodeToString(NavigationSnapshot.serializer(), this)

// Snapshots that fail to parse or carry another format version are discarded.
fun decodeNavigationSnapshot(value: String): NavigationSnapshot? = runCatching {
    snapshotJson.decodeFromString(NavigationSnapshot.serializer(), value).takeIf { it.version == 1 }
}.getOrNull()

/**
 * Equal routes give equal keys, since the key is a one-route snapshot's JSON.
 */
val AppRoute.saveableKey: String
    get() = NavigationSnapshot(backStack = listOf(this)).encode()
