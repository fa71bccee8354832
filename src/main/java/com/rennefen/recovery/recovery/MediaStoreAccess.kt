/*
 * Builds and checks MediaStore content URIs for photos and videos and reads an item's size and
 * modification time. version ties the steps together: it confirms the source URI and the read
 * permission, checks that the item lies in the same collection on a known volume, and then queries
 * the resolver. Any failed check throws, so callers get either a valid Version or an exception.
 */
package com.rennefen.recovery.recovery

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import com.rennefen.recovery.core.recovery.MediaType
import java.io.FileNotFoundException

internal object MediaStoreAccess {
  /**
   * From Android Q the URI is built for the given volume; on older versions the volume is ignored
   * and the fixed external collection is used.
   */
  fun collection(type: MediaType, volume: String = MediaStore.VOLUME_EXTERNAL): Uri =
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type == MediaType.Photo ->
        MediaStore.Images.Media.getContentUri(volume)
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> MediaStore.Video.Media.getContentUri(volume)
      type == MediaType.Photo -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      else -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }

  fun isSource(uri: Uri): Boolean {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != MediaStore.AUTHORITY ||
      uri.query != null || uri.fragment != null
    ) return false
    val segments = uri.pathSegments
    return segments.size == 3 && segments[0] == MediaStore.VOLUME_EXTERNAL &&
      segments[1] in listOf("images", "video") && segments[2] == "media"
  }

  /**
   * Maps "images" to Photo and the other accepted segment to Video; throws for any URI that
   * isSource rejects.
   */
  fun type(source: Uri): MediaType {
    require(isSource(source))
    return if (source.pathSegments[1] == "images") MediaType.Photo else MediaType.Video
  }

  fun readable(context: Context, type: MediaType): Boolean {
    // 同时接受完整授权、仅部分照片授权和旧版存储权限。
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (type == MediaType.Photo) Manifest.permission.READ_MEDIA_IMAGES
      else Manifest.permission.READ_MEDIA_VIDEO
    } else {
      Manifest.permission.READ_EXTERNAL_STORAGE
    }
    // Read access counts as granted when either the full permission or, on Android 14 and later,
    // the user-selected partial permission is held.
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        context.checkSelfPermission(
          Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ) == PackageManager.PERMISSION_GRANTED)
  }

  /**
   * A malformed source throws IllegalStateException, and a lost permission throws
   * SecurityException.
   */
  fun check(context: Context, source: Uri) {
    check(isSource(source))
    if (!readable(context, type(source))) throw SecurityException("读取照片和视频的权限已失效，请重新允许访问")
  }

  /** 校验条目 URI 与来源属于同一媒体集合、ID 为正，且所在媒体卷仍可用。 */
  fun validateItem(context: Context, source: Uri, item: Uri) {
    require(isSource(source) && item.scheme == ContentResolver.SCHEME_CONTENT &&
      item.authority == MediaStore.AUTHORITY && item.query == null && item.fragment == null
    )
    val segments = item.pathSegments
    require(
      segments.size == 4 && segments[1] == source.pathSegments[1] &&
        segments[2] == "media" && segments[3].toLongOrNull()?.let { it > 0 } == true
    )
    // The plain "external" alias is added to the names of the currently attached volumes so that
    // items addressed through it also pass.
    val volumes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      MediaStore.getExternalVolumeNames(context) + MediaStore.VOLUME_EXTERNAL
    } else {
      setOf(MediaStore.VOLUME_EXTERNAL)
    }
    require(segments[0] in volumes) { "媒体卷已不可用" }
  }

  /**
   * Builds an item URI; a null volume means "external", and from Android Q any other volume must
   * currently be attached.
   */
  fun item(
    context: Context,
    type: MediaType,
    id: Long,
    volume: String?
  ): Uri {
    require(id > 0L)
    val requested = volume ?: MediaStore.VOLUME_EXTERNAL
    require(
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        requested in MediaStore.getExternalVolumeNames(context) ||
        requested == MediaStore.VOLUME_EXTERNAL
    )
    return ContentUris.withAppendedId(collection(type, requested), id)
  }

  fun version(
    context: Context,
    source: Uri,
    item: Uri,
    signal: CancellationSignal
  ): LocalResource.Version {
    // Permission and item checks run before the query, so a bad URI or lost permission never
    // reaches the resolver.
    check(context, source)
    validateItem(context, source, item)
    return context.contentResolver.query(
      item,
      arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED
      ),
      null,
      null,
      null,
      signal
    )?.use { cursor ->
      if (!cursor.moveToFirst()) throw FileNotFoundException("此媒体已移除或不在当前授权范围")
      // Guards against the resolver returning a row for a different id than the one requested.
      require(cursor.getLong(0) == ContentUris.parseId(item))
      // Size is kept only when present and not negative. DATE_MODIFIED is in seconds and is kept
      // only when positive, so 1000 becomes 1_000_000 ms.
      LocalResource.Version(
        cursor.getLong(1).takeIf { !cursor.isNull(1) && it >= 0L },
        cursor.getLong(2).takeIf { !cursor.isNull(2) && it > 0L }?.times(1000)
      )
    } ?: throw FileNotFoundException("此媒体已移除或不在当前授权范围")
  }
}
