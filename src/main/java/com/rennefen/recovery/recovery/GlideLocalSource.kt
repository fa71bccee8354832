/*
 * Holds a parent, version and identity; hashCode and toString use the same two fields as equals,
 * so equal instances hash and print alike.
 */
package com.rennefen.recovery.recovery

/**
 * 按 identity 与 version 判等；parent 不参与比较。
 */
internal class GlideLocalSource(
    val parent: String,
    val version: String,
    val identity: String,
) {
    override fun equals(other: Any?): Boolean = other is GlideLocalSource &&
        identity == other.identity && version == other.version

    override fun hashCode(): Int = 31 * identity.hashCode() + version.hashCode()

    override fun toString(): String = "$identity|$version"
}
