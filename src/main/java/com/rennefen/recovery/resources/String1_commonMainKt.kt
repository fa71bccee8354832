/*
 * Declares string resource handles for Compose Multiplatform and exposes each one as an extension
 * property on Res.string, and adds a function that registers all of them by key in a caller's map.
 * Each handle pairs an id of the form "string:<key>" and the bare key with one ResourceItem that
 * locates the text by offset and size inside one of two .cvr files under values/. Reading an
 * accessor forces its private lazy delegate. That delegate builds the StringResource once and
 * returns the same instance on every later read. The file-level opt-in covers the internal-API
 * constructors used on every line below, and callers of the collector function still have to opt
 * in themselves.
 */
@file:OptIn(InternalResourceApi::class)

package com.rennefen.recovery.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/com.rennefen.recovery.resources/"

/**
 * Handle for support_status_failed. The id carries the "string:" prefix and the key does not. The
 * single ResourceItem has an empty qualifier set, so this key has exactly one variant, which
 * starts at offset 7396 in support_strings and spans 37. The `lazy` delegate uses Kotlin's default
 * synchronized mode, so concurrent first reads still build only one object.
 */
private val support_status_failed_delegate: StringResource by lazy { StringResource("string:support_status_failed", "support_status_failed", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/support_strings.commonMain.cvr",7396,37))) }

/**
 * The getter only hands back the delegate's value. The first read anywhere in the program pays for
 * construction, and every later read returns that same StringResource.
 */
internal val Res.string.support_status_failed: StringResource
  get() = support_status_failed_delegate

/**
 * Offset 7434 equals the previous entry's 7396 plus its size 37 plus 1. Consecutive entries in
 * this .cvr file are one position apart, so a changed size moves the start of every following
 * entry.
 */
private val support_status_partial_delegate: StringResource by lazy { StringResource("string:support_status_partial", "support_status_partial", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/support_strings.commonMain.cvr",7434,46))) }

/**
 * Accessor for support_status_partial, backed by the lazy handle declared just above it.
 */
internal val Res.string.support_status_partial: StringResource
  get() = support_status_partial_delegate

/**
 * 7481 = 7434 + 46 + 1, which keeps the one-position spacing that follows support_status_partial.
 */
private val support_status_previewed_delegate: StringResource by lazy { StringResource("string:support_status_previewed", "support_status_previewed", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/support_strings.commonMain.cvr",7481,44))) }

/**
 * Accessor for support_status_previewed. Its name matches the key string in its handle, and the
 * collector at the end of the file depends on that match.
 */
internal val Res.string.support_status_previewed: StringResource
  get() = support_status_previewed_delegate

/**
 * 7526 = 7481 + 44 + 1. The doubled "support" in the key is passed through unchanged into both the
 * id and the key, and the collector uses the same spelling.
 */
private val support_support_open_delegate: StringResource by lazy { StringResource("string:support_support_open", "support_support_open", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/support_strings.commonMain.cvr",7526,52))) }

/**
 * Accessor for support_support_open, read once by the collector under the identical key.
 */
internal val Res.string.support_support_open: StringResource
  get() = support_support_open_delegate

/**
 * support_terms and ui_terms further down are different keys in different files: 7579 here in
 * support_strings, and 2994 in ui_strings.
 */
private val support_terms_delegate: StringResource by lazy { StringResource("string:support_terms", "support_terms", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/support_strings.commonMain.cvr",7579,37))) }

internal val Res.string.support_terms: StringResource
  get() = support_terms_delegate

/**
 * support_video is the last support entry. It starts at 7617 = 7579 + 37 + 1 and covers 7617 up to
 * 7645, since 7617 + 29 = 7646 is the first position past it.
 */
private val support_video_delegate: StringResource by lazy { StringResource("string:support_video", "support_video", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/support_strings.commonMain.cvr",7617,29))) }

/**
 * Accessor for support_video. It is separate from ui_video, which resolves to a different file and
 * offset.
 */
internal val Res.string.support_video: StringResource
  get() = support_video_delegate

/**
 * ui_about switches to ui_strings. Offsets count from the start of each file on their own, so 10
 * here cannot collide with the 7000-range offsets in support_strings.
 */
private val ui_about_delegate: StringResource by lazy { StringResource("string:ui_about", "ui_about", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",10,32))) }

/**
 * Accessor for ui_about. Like every accessor here it is internal, so only this module can reach
 * it.
 */
internal val Res.string.ui_about: StringResource
  get() = ui_about_delegate

/**
 * 43 = 10 + 32 + 1. ui_about and ui_also_computer are neighbours both in declaration order and in
 * the file.
 */
private val ui_also_computer_delegate: StringResource by lazy { StringResource("string:ui_also_computer", "ui_also_computer", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",43,56))) }

internal val Res.string.ui_also_computer: StringResource
  get() = ui_also_computer_delegate

/**
 * This entry covers 100 to 183. The next position after the gap, 185, belongs to
 * ui_appearance_dark and not to ui_appearance. From here on, declaration order and file order
 * drift apart.
 */
private val ui_android_hero_subtitle_delegate: StringResource by lazy { StringResource("string:ui_android_hero_subtitle", "ui_android_hero_subtitle", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",100,84))) }

/**
 * Accessor for ui_android_hero_subtitle. Its siblings ui_desktop_hero_subtitle and
 * ui_harmony_hero_subtitle also have size 84, but each has its own offset.
 */
internal val Res.string.ui_android_hero_subtitle: StringResource
  get() = ui_android_hero_subtitle_delegate

/**
 * ui_appearance sits at 301, after its _dark, _light and _system variants at 185, 220 and 256,
 * even though it is declared before them. When editing offsets, find an entry's neighbours by
 * offset value rather than by position in this list.
 */
private val ui_appearance_delegate: StringResource by lazy { StringResource("string:ui_appearance", "ui_appearance", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",301,37))) }

/**
 * Accessor for ui_appearance. The getter has no link to the three variant keys declared after it.
 */
internal val Res.string.ui_appearance: StringResource
  get() = ui_appearance_delegate

/**
 * 185 = 100 + 84 + 1, so ui_appearance_dark directly follows ui_android_hero_subtitle in the file.
 */
private val ui_appearance_dark_delegate: StringResource by lazy { StringResource("string:ui_appearance_dark", "ui_appearance_dark", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",185,34))) }

internal val Res.string.ui_appearance_dark: StringResource
  get() = ui_appearance_dark_delegate

/**
 * 220 = 185 + 34 + 1, continuing the variant run that began with ui_appearance_dark.
 */
private val ui_appearance_light_delegate: StringResource by lazy { StringResource("string:ui_appearance_light", "ui_appearance_light", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",220,35))) }

internal val Res.string.ui_appearance_light: StringResource
  get() = ui_appearance_light_delegate

/**
 * 256 = 220 + 35 + 1. This entry ends at 299, and 299 + 1 + 1 = 301 is where ui_appearance begins.
 */
private val ui_appearance_system_delegate: StringResource by lazy { StringResource("string:ui_appearance_system", "ui_appearance_system", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",256,44))) }

internal val Res.string.ui_appearance_system: StringResource
  get() = ui_appearance_system_delegate

/**
 * ui_back is declared before ui_back_home but is stored after it: 339 + 36 + 1 = 376. That is the
 * same reversal as with ui_appearance.
 */
private val ui_back_delegate: StringResource by lazy { StringResource("string:ui_back", "ui_back", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",376,23))) }

/**
 * Accessor for ui_back. At size 23 it is among the shortest entries, next to ui_help and ui_home.
 */
internal val Res.string.ui_back: StringResource
  get() = ui_back_delegate

/**
 * ui_back_home starts at 339 = 301 + 37 + 1, right after ui_appearance.
 */
private val ui_back_home_delegate: StringResource by lazy { StringResource("string:ui_back_home", "ui_back_home", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",339,36))) }

internal val Res.string.ui_back_home: StringResource
  get() = ui_back_home_delegate

/**
 * ui_check_album at 483 = 400 + 82 + 1 comes after its own description entry, the same
 * key-before-suffix reversal seen above.
 */
private val ui_check_album_delegate: StringResource by lazy { StringResource("string:ui_check_album", "ui_check_album", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",483,62))) }

internal val Res.string.ui_check_album: StringResource
  get() = ui_check_album_delegate

/**
 * 400 = 376 + 23 + 1, so the description follows ui_back in the file.
 */
private val ui_check_album_description_delegate: StringResource by lazy { StringResource("string:ui_check_album_description", "ui_check_album_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",400,82))) }

internal val Res.string.ui_check_album_description: StringResource
  get() = ui_check_album_description_delegate

/**
 * 546 = 483 + 62 + 1. From this key through ui_recent, declaration order and offset order agree
 * again.
 */
private val ui_choose_save_delegate: StringResource by lazy { StringResource("string:ui_choose_save", "ui_choose_save", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",546,38))) }

internal val Res.string.ui_choose_save: StringResource
  get() = ui_choose_save_delegate

/**
 * 585 = 546 + 38 + 1.
 */
private val ui_computer_description_delegate: StringResource by lazy { StringResource("string:ui_computer_description", "ui_computer_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",585,79))) }

internal val Res.string.ui_computer_description: StringResource
  get() = ui_computer_description_delegate

/**
 * 665 = 585 + 79 + 1.
 */
private val ui_connect_description_delegate: StringResource by lazy { StringResource("string:ui_connect_description", "ui_connect_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",665,74))) }

internal val Res.string.ui_connect_description: StringResource
  get() = ui_connect_description_delegate

private val ui_connect_phone_delegate: StringResource by lazy { StringResource("string:ui_connect_phone", "ui_connect_phone", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",740,40))) }

internal val Res.string.ui_connect_phone: StringResource
  get() = ui_connect_phone_delegate

/**
 * 781 = 740 + 40 + 1, following ui_connect_phone, which is declared just before this entry.
 */
private val ui_contact_support_delegate: StringResource by lazy { StringResource("string:ui_contact_support", "ui_contact_support", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",781,42))) }

internal val Res.string.ui_contact_support: StringResource
  get() = ui_contact_support_delegate

private val ui_desktop_guide_delegate: StringResource by lazy { StringResource("string:ui_desktop_guide", "ui_desktop_guide", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",824,48))) }

internal val Res.string.ui_desktop_guide: StringResource
  get() = ui_desktop_guide_delegate

/**
 * Size 84 again. 873 = 824 + 48 + 1 places it right after ui_desktop_guide.
 */
private val ui_desktop_hero_subtitle_delegate: StringResource by lazy { StringResource("string:ui_desktop_hero_subtitle", "ui_desktop_hero_subtitle", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",873,84))) }

internal val Res.string.ui_desktop_hero_subtitle: StringResource
  get() = ui_desktop_hero_subtitle_delegate

/**
 * 958 = 873 + 84 + 1.
 */
private val ui_desktop_hero_title_delegate: StringResource by lazy { StringResource("string:ui_desktop_hero_title", "ui_desktop_hero_title", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",958,73))) }

internal val Res.string.ui_desktop_hero_title: StringResource
  get() = ui_desktop_hero_title_delegate

private val ui_desktop_recovery_delegate: StringResource by lazy { StringResource("string:ui_desktop_recovery", "ui_desktop_recovery", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1032,43))) }

internal val Res.string.ui_desktop_recovery: StringResource
  get() = ui_desktop_recovery_delegate

/**
 * 1076 = 1032 + 43 + 1.
 */
private val ui_desktop_steps_description_delegate: StringResource by lazy { StringResource("string:ui_desktop_steps_description", "ui_desktop_steps_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1076,68))) }

internal val Res.string.ui_desktop_steps_description: StringResource
  get() = ui_desktop_steps_description_delegate

private val ui_feedback_delegate: StringResource by lazy { StringResource("string:ui_feedback", "ui_feedback", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1145,35))) }

internal val Res.string.ui_feedback: StringResource
  get() = ui_feedback_delegate

private val ui_find_preview_delegate: StringResource by lazy { StringResource("string:ui_find_preview", "ui_find_preview", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1181,51))) }

internal val Res.string.ui_find_preview: StringResource
  get() = ui_find_preview_delegate

private val ui_follow_steps_delegate: StringResource by lazy { StringResource("string:ui_follow_steps", "ui_follow_steps", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1233,59))) }

internal val Res.string.ui_follow_steps: StringResource
  get() = ui_follow_steps_delegate

private val ui_get_desktop_tool_delegate: StringResource by lazy { StringResource("string:ui_get_desktop_tool", "ui_get_desktop_tool", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1293,51))) }

internal val Res.string.ui_get_desktop_tool: StringResource
  get() = ui_get_desktop_tool_delegate

/**
 * 1345 = 1293 + 51 + 1. This is the third hero subtitle, with the same size as the desktop and
 * android ones.
 */
private val ui_harmony_hero_subtitle_delegate: StringResource by lazy { StringResource("string:ui_harmony_hero_subtitle", "ui_harmony_hero_subtitle", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1345,84))) }

internal val Res.string.ui_harmony_hero_subtitle: StringResource
  get() = ui_harmony_hero_subtitle_delegate

private val ui_help_delegate: StringResource by lazy { StringResource("string:ui_help", "ui_help", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1430,23))) }

internal val Res.string.ui_help: StringResource
  get() = ui_help_delegate

private val ui_history_delegate: StringResource by lazy { StringResource("string:ui_history", "ui_history", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1454,34))) }

internal val Res.string.ui_history: StringResource
  get() = ui_history_delegate

private val ui_home_delegate: StringResource by lazy { StringResource("string:ui_home", "ui_home", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1489,23))) }

internal val Res.string.ui_home: StringResource
  get() = ui_home_delegate

private val ui_just_steps_delegate: StringResource by lazy { StringResource("string:ui_just_steps", "ui_just_steps", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1513,49))) }

internal val Res.string.ui_just_steps: StringResource
  get() = ui_just_steps_delegate

/**
 * ui_my has size 21, the smallest in the file. 1563 = 1513 + 49 + 1.
 */
private val ui_my_delegate: StringResource by lazy { StringResource("string:ui_my", "ui_my", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1563,21))) }

internal val Res.string.ui_my: StringResource
  get() = ui_my_delegate

/**
 * 1585 = 1563 + 21 + 1.
 */
private val ui_needs_computer_delegate: StringResource by lazy { StringResource("string:ui_needs_computer", "ui_needs_computer", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1585,41))) }

internal val Res.string.ui_needs_computer: StringResource
  get() = ui_needs_computer_delegate

private val ui_operation_guide_delegate: StringResource by lazy { StringResource("string:ui_operation_guide", "ui_operation_guide", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1627,42))) }

internal val Res.string.ui_operation_guide: StringResource
  get() = ui_operation_guide_delegate

private val ui_operation_steps_delegate: StringResource by lazy { StringResource("string:ui_operation_steps", "ui_operation_steps", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1670,42))) }

internal val Res.string.ui_operation_steps: StringResource
  get() = ui_operation_steps_delegate

private val ui_other_delegate: StringResource by lazy { StringResource("string:ui_other", "ui_other", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1713,24))) }

internal val Res.string.ui_other: StringResource
  get() = ui_other_delegate

private val ui_phone_guide_delegate: StringResource by lazy { StringResource("string:ui_phone_guide", "ui_phone_guide", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1738,46))) }

internal val Res.string.ui_phone_guide: StringResource
  get() = ui_phone_guide_delegate

/**
 * 1785 = 1738 + 46 + 1.
 */
private val ui_phone_hero_title_delegate: StringResource by lazy { StringResource("string:ui_phone_hero_title", "ui_phone_hero_title", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1785,55))) }

internal val Res.string.ui_phone_hero_title: StringResource
  get() = ui_phone_hero_title_delegate

private val ui_phone_operation_delegate: StringResource by lazy { StringResource("string:ui_phone_operation", "ui_phone_operation", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1841,42))) }

internal val Res.string.ui_phone_operation: StringResource
  get() = ui_phone_operation_delegate

private val ui_phone_steps_delegate: StringResource by lazy { StringResource("string:ui_phone_steps", "ui_phone_steps", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1884,58))) }

internal val Res.string.ui_phone_steps: StringResource
  get() = ui_phone_steps_delegate

private val ui_photo_delegate: StringResource by lazy { StringResource("string:ui_photo", "ui_photo", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1943,24))) }

internal val Res.string.ui_photo: StringResource
  get() = ui_photo_delegate

private val ui_prepare_computer_delegate: StringResource by lazy { StringResource("string:ui_prepare_computer", "ui_prepare_computer", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",1968,43))) }

internal val Res.string.ui_prepare_computer: StringResource
  get() = ui_prepare_computer_delegate

private val ui_prepare_description_delegate: StringResource by lazy { StringResource("string:ui_prepare_description", "ui_prepare_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2012,66))) }

internal val Res.string.ui_prepare_description: StringResource
  get() = ui_prepare_description_delegate

private val ui_prepare_files_delegate: StringResource by lazy { StringResource("string:ui_prepare_files", "ui_prepare_files", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2079,48))) }

internal val Res.string.ui_prepare_files: StringResource
  get() = ui_prepare_files_delegate

/**
 * ui_preparing starts at 2128 = 2079 + 48 + 1 and is one of the longer entries at 72.
 */
private val ui_preparing_delegate: StringResource by lazy { StringResource("string:ui_preparing", "ui_preparing", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2128,72))) }

internal val Res.string.ui_preparing: StringResource
  get() = ui_preparing_delegate

private val ui_preview_description_delegate: StringResource by lazy { StringResource("string:ui_preview_description", "ui_preview_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2201,70))) }

internal val Res.string.ui_preview_description: StringResource
  get() = ui_preview_description_delegate

private val ui_preview_save_delegate: StringResource by lazy { StringResource("string:ui_preview_save", "ui_preview_save", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2272,43))) }

internal val Res.string.ui_preview_save: StringResource
  get() = ui_preview_save_delegate

private val ui_privacy_delegate: StringResource by lazy { StringResource("string:ui_privacy", "ui_privacy", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2316,34))) }

internal val Res.string.ui_privacy: StringResource
  get() = ui_privacy_delegate

/**
 * 2351 = 2316 + 34 + 1.
 */
private val ui_product_name_delegate: StringResource by lazy { StringResource("string:ui_product_name", "ui_product_name", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2351,47))) }

internal val Res.string.ui_product_name: StringResource
  get() = ui_product_name_delegate

/**
 * ui_recent ends at 2431. The next file position, 2433, holds ui_select_prepared_description
 * rather than ui_select_prepared.
 */
private val ui_recent_delegate: StringResource by lazy { StringResource("string:ui_recent", "ui_recent", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2399,33))) }

internal val Res.string.ui_recent: StringResource
  get() = ui_recent_delegate

/**
 * ui_select_prepared at 2528 = 2433 + 94 + 1 again follows its own description entry.
 */
private val ui_select_prepared_delegate: StringResource by lazy { StringResource("string:ui_select_prepared", "ui_select_prepared", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2528,58))) }

internal val Res.string.ui_select_prepared: StringResource
  get() = ui_select_prepared_delegate

/**
 * Size 94 is the largest in the file. 2433 = 2399 + 33 + 1, directly after ui_recent.
 */
private val ui_select_prepared_description_delegate: StringResource by lazy { StringResource("string:ui_select_prepared_description", "ui_select_prepared_description", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2433,94))) }

internal val Res.string.ui_select_prepared_description: StringResource
  get() = ui_select_prepared_description_delegate

/**
 * 2587 = 2528 + 58 + 1, and file order matches declaration order again through ui_step_select.
 */
private val ui_start_discovery_delegate: StringResource by lazy { StringResource("string:ui_start_discovery", "ui_start_discovery", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2587,42))) }

internal val Res.string.ui_start_discovery: StringResource
  get() = ui_start_discovery_delegate

private val ui_step_confirm_delegate: StringResource by lazy { StringResource("string:ui_step_confirm", "ui_step_confirm", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2630,59))) }

internal val Res.string.ui_step_confirm: StringResource
  get() = ui_step_confirm_delegate

private val ui_step_save_delegate: StringResource by lazy { StringResource("string:ui_step_save", "ui_step_save", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2690,60))) }

internal val Res.string.ui_step_save: StringResource
  get() = ui_step_save_delegate

/**
 * 2751 = 2690 + 60 + 1. This entry ends at 2816, so ui_support_subtitle begins at 2818.
 */
private val ui_step_select_delegate: StringResource by lazy { StringResource("string:ui_step_select", "ui_step_select", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2751,66))) }

internal val Res.string.ui_step_select: StringResource
  get() = ui_step_select_delegate

/**
 * ui_support is declared before its _subtitle and _title variants but is stored after both: 2902 +
 * 64 + 1 = 2967.
 */
private val ui_support_delegate: StringResource by lazy { StringResource("string:ui_support", "ui_support", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2967,26))) }

internal val Res.string.ui_support: StringResource
  get() = ui_support_delegate

/**
 * 2818 = 2751 + 66 + 1, so the subtitle directly follows ui_step_select.
 */
private val ui_support_subtitle_delegate: StringResource by lazy { StringResource("string:ui_support_subtitle", "ui_support_subtitle", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2818,83))) }

internal val Res.string.ui_support_subtitle: StringResource
  get() = ui_support_subtitle_delegate

/**
 * 2902 = 2818 + 83 + 1.
 */
private val ui_support_title_delegate: StringResource by lazy { StringResource("string:ui_support_title", "ui_support_title", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2902,64))) }

internal val Res.string.ui_support_title: StringResource
  get() = ui_support_title_delegate

/**
 * 2994 = 2967 + 26 + 1, the first entry after the ui_support group.
 */
private val ui_terms_delegate: StringResource by lazy { StringResource("string:ui_terms", "ui_terms", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",2994,32))) }

internal val Res.string.ui_terms: StringResource
  get() = ui_terms_delegate

private val ui_usage_help_delegate: StringResource by lazy { StringResource("string:ui_usage_help", "ui_usage_help", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3027,37))) }

internal val Res.string.ui_usage_help: StringResource
  get() = ui_usage_help_delegate

private val ui_usage_settings_delegate: StringResource by lazy { StringResource("string:ui_usage_settings", "ui_usage_settings", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3065,41))) }

internal val Res.string.ui_usage_settings: StringResource
  get() = ui_usage_settings_delegate

/**
 * 3107 = 3065 + 41 + 1.
 */
private val ui_video_delegate: StringResource by lazy { StringResource("string:ui_video", "ui_video", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3107,24))) }

internal val Res.string.ui_video: StringResource
  get() = ui_video_delegate

private val ui_view_photos_delegate: StringResource by lazy { StringResource("string:ui_view_photos", "ui_view_photos", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3132,38))) }

internal val Res.string.ui_view_photos: StringResource
  get() = ui_view_photos_delegate

/**
 * 3171 = 3132 + 38 + 1.
 */
private val ui_view_steps_delegate: StringResource by lazy { StringResource("string:ui_view_steps", "ui_view_steps", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3171,53))) }

internal val Res.string.ui_view_steps: StringResource
  get() = ui_view_steps_delegate

private val ui_view_videos_delegate: StringResource by lazy { StringResource("string:ui_view_videos", "ui_view_videos", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3225,38))) }

internal val Res.string.ui_view_videos: StringResource
  get() = ui_view_videos_delegate

/**
 * 3264 = 3225 + 38 + 1.
 */
private val ui_watch_phone_guide_delegate: StringResource by lazy { StringResource("string:ui_watch_phone_guide", "ui_watch_phone_guide", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3264,56))) }

internal val Res.string.ui_watch_phone_guide: StringResource
  get() = ui_watch_phone_guide_delegate

/**
 * ui_what_recover is the last ui entry, covering 3321 up to 3371. This is also the last lazy
 * handle that the collector reads.
 */
private val ui_what_recover_delegate: StringResource by lazy { StringResource("string:ui_what_recover", "ui_what_recover", setOf(ResourceItem(setOf(), "composeResources/com.rennefen.recovery.resources/values/ui_strings.commonMain.cvr",3321,51))) }

/**
 * Accessor for ui_what_recover, the final extension property before the collector.
 */
internal val Res.string.ui_what_recover: StringResource
  get() = ui_what_recover_delegate

/**
 * Fills the caller's map with one entry per accessor above, 73 in all, keyed by the bare key
 * without the "string:" prefix. Because each value is read through its accessor, one call builds
 * every lazy StringResource that has not been built yet. The annotation makes any caller opt in to
 * InternalResourceApi.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // MutableMap.put replaces any value already stored under the same key. If the map already holds
  // a "support_status_failed" entry, it now points to this handle.
  map.put("support_status_failed", Res.string.support_status_failed)
  map.put("support_status_partial", Res.string.support_status_partial)
  map.put("support_status_previewed", Res.string.support_status_previewed)
  map.put("support_support_open", Res.string.support_support_open)
  map.put("support_terms", Res.string.support_terms)
  map.put("support_video", Res.string.support_video)
  // Entries from ui_strings are added after the six support_strings keys. Map insertion order
  // follows declaration order, not file or offset order.
  map.put("ui_about", Res.string.ui_about)
  map.put("ui_also_computer", Res.string.ui_also_computer)
  map.put("ui_android_hero_subtitle", Res.string.ui_android_hero_subtitle)
  map.put("ui_appearance", Res.string.ui_appearance)
  map.put("ui_appearance_dark", Res.string.ui_appearance_dark)
  map.put("ui_appearance_light", Res.string.ui_appearance_light)
  map.put("ui_appearance_system", Res.string.ui_appearance_system)
  map.put("ui_back", Res.string.ui_back)
  map.put("ui_back_home", Res.string.ui_back_home)
  // The lookup key must be spelled exactly as in the handle's key field. Renaming an accessor
  // without also changing this string leaves the map key unchanged.
  map.put("ui_check_album", Res.string.ui_check_album)
  map.put("ui_check_album_description", Res.string.ui_check_album_description)
  map.put("ui_choose_save", Res.string.ui_choose_save)
  map.put("ui_computer_description", Res.string.ui_computer_description)
  map.put("ui_connect_description", Res.string.ui_connect_description)
  map.put("ui_connect_phone", Res.string.ui_connect_phone)
  map.put("ui_contact_support", Res.string.ui_contact_support)
  map.put("ui_desktop_guide", Res.string.ui_desktop_guide)
  map.put("ui_desktop_hero_subtitle", Res.string.ui_desktop_hero_subtitle)
  map.put("ui_desktop_hero_title", Res.string.ui_desktop_hero_title)
  map.put("ui_desktop_recovery", Res.string.ui_desktop_recovery)
  map.put("ui_desktop_steps_description", Res.string.ui_desktop_steps_description)
  map.put("ui_feedback", Res.string.ui_feedback)
  map.put("ui_find_preview", Res.string.ui_find_preview)
  map.put("ui_follow_steps", Res.string.ui_follow_steps)
  map.put("ui_get_desktop_tool", Res.string.ui_get_desktop_tool)
  map.put("ui_harmony_hero_subtitle", Res.string.ui_harmony_hero_subtitle)
  map.put("ui_help", Res.string.ui_help)
  map.put("ui_history", Res.string.ui_history)
  map.put("ui_home", Res.string.ui_home)
  map.put("ui_just_steps", Res.string.ui_just_steps)
  // Short keys such as "ui_my" are registered the same way as long ones, and no length or prefix
  // check is made on either keys or values.
  map.put("ui_my", Res.string.ui_my)
  map.put("ui_needs_computer", Res.string.ui_needs_computer)
  map.put("ui_operation_guide", Res.string.ui_operation_guide)
  map.put("ui_operation_steps", Res.string.ui_operation_steps)
  map.put("ui_other", Res.string.ui_other)
  map.put("ui_phone_guide", Res.string.ui_phone_guide)
  map.put("ui_phone_hero_title", Res.string.ui_phone_hero_title)
  map.put("ui_phone_operation", Res.string.ui_phone_operation)
  map.put("ui_phone_steps", Res.string.ui_phone_steps)
  map.put("ui_photo", Res.string.ui_photo)
  map.put("ui_prepare_computer", Res.string.ui_prepare_computer)
  map.put("ui_prepare_description", Res.string.ui_prepare_description)
  map.put("ui_prepare_files", Res.string.ui_prepare_files)
  map.put("ui_preparing", Res.string.ui_preparing)
  map.put("ui_preview_description", Res.string.ui_preview_description)
  map.put("ui_preview_save", Res.string.ui_preview_save)
  map.put("ui_privacy", Res.string.ui_privacy)
  map.put("ui_product_name", Res.string.ui_product_name)
  map.put("ui_recent", Res.string.ui_recent)
  map.put("ui_select_prepared", Res.string.ui_select_prepared)
  // ui_select_prepared_description is added after ui_select_prepared here, although in the file it
  // is stored before it. The map does not depend on offsets at all.
  map.put("ui_select_prepared_description", Res.string.ui_select_prepared_description)
  map.put("ui_start_discovery", Res.string.ui_start_discovery)
  map.put("ui_step_confirm", Res.string.ui_step_confirm)
  map.put("ui_step_save", Res.string.ui_step_save)
  map.put("ui_step_select", Res.string.ui_step_select)
  map.put("ui_support", Res.string.ui_support)
  map.put("ui_support_subtitle", Res.string.ui_support_subtitle)
  map.put("ui_support_title", Res.string.ui_support_title)
  map.put("ui_terms", Res.string.ui_terms)
  map.put("ui_usage_help", Res.string.ui_usage_help)
  map.put("ui_usage_settings", Res.string.ui_usage_settings)
  map.put("ui_video", Res.string.ui_video)
  map.put("ui_view_photos", Res.string.ui_view_photos)
  map.put("ui_view_steps", Res.string.ui_view_steps)
  map.put("ui_view_videos", Res.string.ui_view_videos)
  map.put("ui_watch_phone_guide", Res.string.ui_watch_phone_guide)
  // This is the last of the 73 puts. Once it returns, all lazy delegates in this file have been
  // initialized, and further accessor reads only return the cached instances.
  map.put("ui_what_recover", Res.string.ui_what_recover)
}
