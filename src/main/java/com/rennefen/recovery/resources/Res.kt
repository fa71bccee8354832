/*
 * Provides the Res root whose nested objects receive generated resource properties, plus helpers
 * that read bytes or build a URI for a path under the package prefix.
 */
package com.rennefen.recovery.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  public object drawable

  public object string

  public object plurals

  public object array

  public object font

  /**
   * The path is relative to the prefix, e.g. "drawable/ic_home.xml".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.rennefen.recovery.resources/" + path)

  @Throws(URISyntaxException::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.rennefen.recovery.resources/" + path)
}
