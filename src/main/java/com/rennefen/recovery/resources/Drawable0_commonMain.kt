/*
 * Declares each drawable as a lazy extension property on Res.drawable and registers all of them by
 * name in a collector map. Each property pairs a resource id made of "drawable:" plus the name
 * with one ResourceItem. That item has an empty qualifier set, so the one file serves every
 * configuration, and its path is the shared prefix plus a relative file path. A property builds
 * its DrawableResource only on first read. The collector reads every property, so calling it
 * creates them all at once.
 */
@file:OptIn(InternalResourceApi::class)

package com.rennefen.recovery.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same prefix that Res.readBytes and Res.getUri prepend, so item paths and direct reads resolve
 * under one root.
 */
private const val MD: String = "composeResources/com.rennefen.recovery.resources/"

/**
 * The id is "drawable:android_app_scan_allow", and the item path expands to
 * composeResources/com.rennefen.recovery.resources/drawable/android_app_scan_allow.png.
 */
internal val Res.drawable.android_app_scan_allow: DrawableResource by lazy { 
      DrawableResource("drawable:android_app_scan_allow", setOf(
            ResourceItem(setOf(), "${MD}drawable/android_app_scan_allow.png", -1, -1),
        ))
    }

internal val Res.drawable.android_app_scan_choose: DrawableResource by lazy { 
      DrawableResource("drawable:android_app_scan_choose", setOf(
            ResourceItem(setOf(), "${MD}drawable/android_app_scan_choose.png", -1, -1),
        ))
    }

internal val Res.drawable.android_app_scan_folder: DrawableResource by lazy { 
      DrawableResource("drawable:android_app_scan_folder", setOf(
            ResourceItem(setOf(), "${MD}drawable/android_app_scan_folder.png", -1, -1),
        ))
    }

internal val Res.drawable.android_app_scan_use: DrawableResource by lazy { 
      DrawableResource("drawable:android_app_scan_use", setOf(
            ResourceItem(setOf(), "${MD}drawable/android_app_scan_use.png", -1, -1),
        ))
    }

internal val Res.drawable.app_brand_icon: DrawableResource by lazy { 
      DrawableResource("drawable:app_brand_icon", setOf(
            ResourceItem(setOf(), "${MD}drawable/app_brand_icon.png", -1, -1),
        ))
    }

/**
 * Unlike the preceding entries this item points at a .jpg file, so its path extension has to match
 * the packaged file's name.
 */
internal val Res.drawable.douyin_official: DrawableResource by lazy { 
      DrawableResource("drawable:douyin_official", setOf(
            ResourceItem(setOf(), "${MD}drawable/douyin_official.jpg", -1, -1),
        ))
    }

internal val Res.drawable.harmony_directory_app: DrawableResource by lazy { 
      DrawableResource("drawable:harmony_directory_app", setOf(
            ResourceItem(setOf(), "${MD}drawable/harmony_directory_app.png", -1, -1),
        ))
    }

internal val Res.drawable.harmony_directory_choose: DrawableResource by lazy { 
      DrawableResource("drawable:harmony_directory_choose", setOf(
            ResourceItem(setOf(), "${MD}drawable/harmony_directory_choose.png", -1, -1),
        ))
    }

internal val Res.drawable.harmony_directory_confirm: DrawableResource by lazy { 
      DrawableResource("drawable:harmony_directory_confirm", setOf(
            ResourceItem(setOf(), "${MD}drawable/harmony_directory_confirm.png", -1, -1),
        ))
    }

/**
 * This item points at an .xml file rather than an image, yet it uses the same DrawableResource
 * type as the bitmap entries.
 */
internal val Res.drawable.ic_home: DrawableResource by lazy { 
      DrawableResource("drawable:ic_home", setOf(
            ResourceItem(setOf(), "${MD}drawable/ic_home.xml", -1, -1),
        ))
    }

internal val Res.drawable.ic_settings: DrawableResource by lazy { 
      DrawableResource("drawable:ic_settings", setOf(
            ResourceItem(setOf(), "${MD}drawable/ic_settings.xml", -1, -1),
        ))
    }

/**
 * As with every entry, the name in the id, the file name in the path and the collector key must
 * stay in step when renamed.
 */
internal val Res.drawable.pay_alipay_official: DrawableResource by lazy { 
      DrawableResource("drawable:pay_alipay_official", setOf(
            ResourceItem(setOf(), "${MD}drawable/pay_alipay_official.png", -1, -1),
        ))
    }

internal val Res.drawable.pay_wechat_official: DrawableResource by lazy { 
      DrawableResource("drawable:pay_wechat_official", setOf(
            ResourceItem(setOf(), "${MD}drawable/pay_wechat_official.png", -1, -1),
        ))
    }

internal val Res.drawable.preview_example: DrawableResource by lazy { 
      DrawableResource("drawable:preview_example", setOf(
            ResourceItem(setOf(), "${MD}drawable/preview_example.jpg", -1, -1),
        ))
    }

internal val Res.drawable.qq_official: DrawableResource by lazy { 
      DrawableResource("drawable:qq_official", setOf(
            ResourceItem(setOf(), "${MD}drawable/qq_official.jpg", -1, -1),
        ))
    }

internal val Res.drawable.scene_album: DrawableResource by lazy { 
      DrawableResource("drawable:scene_album", setOf(
            ResourceItem(setOf(), "${MD}drawable/scene_album.jpg", -1, -1),
        ))
    }

internal val Res.drawable.wechat_official: DrawableResource by lazy { 
      DrawableResource("drawable:wechat_official", setOf(
            ResourceItem(setOf(), "${MD}drawable/wechat_official.jpg", -1, -1),
        ))
    }

/**
 * Registers each drawable under its bare name, and reading each property here forces its lazy
 * creation. A repeated key would replace the earlier entry, since put overwrites.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Map keys drop the "drawable:" prefix used in the resource id, so allDrawableResources is
  // looked up with names like "android_app_scan_allow".
  map.put("android_app_scan_allow", Res.drawable.android_app_scan_allow)
  map.put("android_app_scan_choose", Res.drawable.android_app_scan_choose)
  map.put("android_app_scan_folder", Res.drawable.android_app_scan_folder)
  map.put("android_app_scan_use", Res.drawable.android_app_scan_use)
  map.put("app_brand_icon", Res.drawable.app_brand_icon)
  map.put("douyin_official", Res.drawable.douyin_official)
  map.put("harmony_directory_app", Res.drawable.harmony_directory_app)
  map.put("harmony_directory_choose", Res.drawable.harmony_directory_choose)
  map.put("harmony_directory_confirm", Res.drawable.harmony_directory_confirm)
  map.put("ic_home", Res.drawable.ic_home)
  map.put("ic_settings", Res.drawable.ic_settings)
  map.put("pay_alipay_official", Res.drawable.pay_alipay_official)
  map.put("pay_wechat_official", Res.drawable.pay_wechat_official)
  map.put("preview_example", Res.drawable.preview_example)
  map.put("qq_official", Res.drawable.qq_official)
  map.put("scene_album", Res.drawable.scene_album)
  // Adding a new drawable needs both a property above and a put here, or the drawable is missing
  // from allDrawableResources.
  map.put("wechat_official", Res.drawable.wechat_official)
}
