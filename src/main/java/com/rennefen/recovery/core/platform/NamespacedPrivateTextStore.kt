/*
 * Prefixes each key with the namespace and a dot, then forwards reads and writes to the wrapped
 * store.
 */
package com.rennefen.recovery.core.platform

class NamespacedPrivateTextStore(
    private val delegate: PrivateTextStore,
    private val namespace: String
) : PrivateTextStore {
    init {
        // The namespace cannot be empty or hold a dot, so namespace "a" with key "b.c" maps to
        // "a.b.c" without ambiguity.
        require(namespace.matches(Regex("[a-zA-Z0-9_-]+")))
    }

    override suspend fun read(key: String): String? =
        delegate.read("$namespace.$key")

    override suspend fun write(key: String, value: String) {
        delegate.write("$namespace.$key", value)
    }
}
