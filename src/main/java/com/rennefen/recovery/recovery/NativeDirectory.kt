/*
 * Wraps a native directory listing reached through JNI. open returns a Long handle that
 * descriptor, next and close take, and entry names come back as raw bytes.
 */
package com.rennefen.recovery.recovery

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

/** 原生目录枚举：句柄以 Long 传递，路径和名称以 UTF-8 字节数组跨 JNI。 */
internal object NativeDirectory {
  init { System.loadLibrary("recovery_directory") }

  external fun open(path: ByteArray): Long
  external fun descriptor(handle: Long): Int
  external fun next(handle: Long): ByteArray?
  external fun close(handle: Long)
  /**
   * Decodes strictly, so malformed UTF-8 throws CharacterCodingException instead of being
   * replaced.
   */
  fun name(raw: ByteArray): String =
    Charsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(raw))
      .toString()
}
