/*
 * Declares one lazily built StringResource per string key as an extension property on Res.string,
 * then registers all of them by key in a map supplied by the caller. Each resource names a single
 * byte span, given as an offset and size, inside one of two packaged files: strings.commonMain.cvr
 * or support_strings.commonMain.cvr, both located through the MD prefix. Building a property reads
 * nothing from disk; it only records where the text lives, and the Compose resources library reads
 * those bytes when the string is requested. _collectCommonMainString0Resources reads every
 * property once, so calling it creates all the resource objects at that moment.
 */
package com.rennefen.recovery.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem in this file. Each item joins it with a relative name,
 * so "${MD}values/strings.commonMain.cvr" becomes
 * composeResources/com.rennefen.recovery.resources/values/strings.commonMain.cvr. If the packaged
 * resource folder is renamed, this prefix must change with it, or no string below can find its
 * file.
 */
private const val MD: String = "composeResources/com.rennefen.recovery.resources/"

/**
 * Every accessor below has this shape. `by lazy` builds the StringResource on the first read and
 * returns that same instance afterwards. The default synchronized lazy mode means concurrent first
 * reads still produce one object. The opt-in is required because the StringResource and
 * ResourceItem constructors are marked InternalResourceApi. Here the id is "string:app_name" and
 * the key is "app_name". The item covers 28 bytes starting at offset 10 of strings.commonMain.cvr,
 * which is bytes 10 through 37.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.app_name: StringResource by 
    lazy { StringResource("string:app_name", "app_name", setOf(
            ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 28),
        )) }

/**
 * home_subtitle starts at 39, one byte past the end of app_name (10 + 28 = 38). The same one-byte
 * gap separates neighbouring entries throughout both files. Offsets are absolute positions in the
 * file. If the stored text of any entry changes length, every later entry in that file shifts, and
 * each of those accessors must be updated together or it will read the wrong span.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.home_subtitle: StringResource by 
    lazy { StringResource("string:home_subtitle", "home_subtitle", setOf(
            ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39, 73),
        )) }

/**
 * Spans 42 bytes from offset 113, which is 39 + 73 + 1, so it follows home_subtitle and ends at
 * byte 154. This is the last of the three keys that point into strings.commonMain.cvr; every key
 * below reads from support_strings.commonMain.cvr instead.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.home_title: StringResource by 
    lazy { StringResource("string:home_title", "home_title", setOf(
            ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113, 42),
        )) }

/**
 * Offsets in support_strings.commonMain.cvr do not follow the order of these declarations.
 * support_about sits at 177, after support_about_body, which occupies bytes 10 through 175. Other
 * short keys that share a prefix with longer keys follow the same pattern, such as
 * support_appearance, support_contact and support_help. Check each offset against the file rather
 * than inferring it from its neighbours here.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_about: StringResource by 
    lazy { StringResource("string:support_about", "support_about", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 177, 37),
        )) }

/**
 * This is the first entry of the support file: 166 bytes from offset 10, ending at byte 175. As in
 * strings.commonMain.cvr, no entry in this file starts before byte 10.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_about_body: StringResource by 
    lazy { StringResource("string:support_about_body", "support_about_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 10, 166),
        )) }

/**
 * At offset 1155 with 47 bytes, this entry comes after support_after_sales_type (1106 + 48 + 1 =
 * 1155). It is followed by support_album_guide at 1203, since 1155 + 47 + 1 = 1203.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales: StringResource by 
    lazy { StringResource("string:support_after_sales", "support_after_sales", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1155, 47),
        )) }

/**
 * The arguments wrap across lines only for width. The StringResource gets the same three values as
 * the one-line accessors: the id with its string: prefix, the bare key, and a one-element item
 * set.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_contact: StringResource by 
    lazy { StringResource("string:support_after_sales_contact",
        "support_after_sales_contact", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 320,
                67),
        )) }

/**
 * The hint is stored before the field label it belongs to. The hint covers bytes 215 through 318,
 * and support_after_sales_contact begins at 320.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_contact_hint: StringResource by 
    lazy { StringResource("string:support_after_sales_contact_hint",
        "support_after_sales_contact_hint", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 215,
                104),
        )) }

/**
 * The item set holds a single ResourceItem with an empty qualifier set, so no locale, theme or
 * density selection happens for this key; every environment resolves to this one span. A localized
 * variant would need another ResourceItem with matching qualifiers added to this set.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_description: StringResource by 
    lazy { StringResource("string:support_after_sales_description",
        "support_after_sales_description", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 575,
                71),
        )) }

/**
 * Only the layout differs from the accessors above: the lazy block opens on this line and the
 * constructor call sits inside it. The object built is the same kind. The 124 bytes from 388 end
 * at 511, one byte before support_after_sales_description_limit at 513.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_description_hint: StringResource by lazy {
    StringResource("string:support_after_sales_description_hint",
        "support_after_sales_description_hint", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 388,
                124),
        ))
}

/**
 * 513 + 61 = 574, and support_after_sales_description starts at 575. So the description's hint and
 * limit are both stored ahead of the description itself.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_description_limit: StringResource by lazy {
    StringResource("string:support_after_sales_description_limit",
        "support_after_sales_description_limit", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 513,
                61),
        ))
}

/**
 * The 117 bytes from 647 end at 763. The next stored entry,
 * support_after_sales_missing_description, begins at 765.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_error: StringResource by 
    lazy { StringResource("string:support_after_sales_error",
        "support_after_sales_error", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 647,
                117),
        )) }

/**
 * The missing_description and missing_type entries are adjacent at 765 and 841 (765 + 75 + 1 =
 * 841), matching their order in these declarations.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_missing_description: StringResource by lazy {
    StringResource("string:support_after_sales_missing_description",
        "support_after_sales_missing_description", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 765,
                75),
        ))
}

/**
 * 841 + 72 + 1 = 914, which is where support_after_sales_sending begins.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_missing_type: StringResource by lazy {
    StringResource("string:support_after_sales_missing_type",
        "support_after_sales_missing_type", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 841,
                72),
        ))
}

/**
 * Spans bytes 914 through 968. support_after_sales_sent follows at 970, then
 * support_after_sales_submit at 1055 (970 + 84 + 1).
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_sending: StringResource by 
    lazy { StringResource("string:support_after_sales_sending",
        "support_after_sales_sending", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 914,
                55),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_sent: StringResource by 
    lazy { StringResource("string:support_after_sales_sent",
        "support_after_sales_sent", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 970,
                84),
        )) }

/**
 * Submit ends at 1104, and support_after_sales_type starts at 1106. Every support_after_sales_ key
 * therefore lies before the bare support_after_sales entry at 1155.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_submit: StringResource by 
    lazy { StringResource("string:support_after_sales_submit",
        "support_after_sales_submit", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1055,
                50),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_after_sales_type: StringResource by 
    lazy { StringResource("string:support_after_sales_type",
        "support_after_sales_type", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1106,
                48),
        )) }

/**
 * support_album_guide covers bytes 1203 through 1253. support_app_version follows at 1255, and the
 * file keeps declaration order from there into the appearance group.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_album_guide: StringResource by 
    lazy { StringResource("string:support_album_guide",
        "support_album_guide", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1203,
                51),
        )) }

/**
 * 1255 + 55 + 1 = 1311, the start of support_appearance_dark.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_app_version: StringResource by 
    lazy { StringResource("string:support_app_version",
        "support_app_version", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1255,
                55),
        )) }

/**
 * support_appearance is the one appearance key stored after its siblings. support_appearance_dark
 * begins at 1311 and support_appearance_system ends at 1755, so this entry starts at 1757.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance: StringResource by 
    lazy { StringResource("string:support_appearance", "support_appearance", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1757, 42),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_dark: StringResource by 
    lazy { StringResource("string:support_appearance_dark",
        "support_appearance_dark", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1311,
                39),
        )) }

/**
 * This is one of the longer appearance entries at 100 bytes. 1351 + 100 + 1 = 1452, where
 * support_appearance_intro starts.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_error: StringResource by 
    lazy { StringResource("string:support_appearance_error",
        "support_appearance_error", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1351,
                100),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_intro: StringResource by 
    lazy { StringResource("string:support_appearance_intro",
        "support_appearance_intro", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1452,
                72),
        )) }

/**
 * support_appearance_light covers bytes 1525 through 1564. The next entry,
 * support_appearance_loading, starts at 1566.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_light: StringResource by 
    lazy { StringResource("string:support_appearance_light",
        "support_appearance_light", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1525,
                40),
        )) }

/**
 * The loading and saving entries are consecutive: 1566 + 70 + 1 = 1637, the offset of
 * support_appearance_saving.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_loading: StringResource by 
    lazy { StringResource("string:support_appearance_loading",
        "support_appearance_loading", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1566,
                70),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_saving: StringResource by 
    lazy { StringResource("string:support_appearance_saving",
        "support_appearance_saving", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1637,
                69),
        )) }

/**
 * Ends at 1755. The bare support_appearance entry comes next in the file, not support_back.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_appearance_system: StringResource by 
    lazy { StringResource("string:support_appearance_system",
        "support_appearance_system", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1707,
                49),
        )) }

/**
 * support_back at 1800 follows support_appearance (1757 + 42 + 1 = 1800). support_build_number
 * comes after it at 1829.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_back: StringResource by 
    lazy { StringResource("string:support_back", "support_back", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1800, 28),
        )) }

/**
 * The 56 bytes from 1829 end at 1884. support_capability_available_body starts at 1886, ahead of
 * the shorter support_capability_available key.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_build_number: StringResource by 
    lazy { StringResource("string:support_build_number",
        "support_build_number", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1829,
                56),
        )) }

/**
 * The available label at 2012 comes after its longer body entry, which covers bytes 1886 through
 * 2010.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_capability_available: StringResource by 
    lazy { StringResource("string:support_capability_available",
        "support_capability_available", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2012,
                64),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_capability_available_body: StringResource by lazy {
    StringResource("string:support_capability_available_body",
        "support_capability_available_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 1886,
                125),
        ))
}

/**
 * support_capability_desktop (2077 to 2134) and support_capability_unavailable (2136 to 2193) are
 * consecutive, and both follow the available label, which ends at 2075.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_capability_desktop: StringResource by 
    lazy { StringResource("string:support_capability_desktop",
        "support_capability_desktop", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2077,
                58),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_capability_unavailable: StringResource by 
    lazy { StringResource("string:support_capability_unavailable",
        "support_capability_unavailable", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2136,
                58),
        )) }

/**
 * support_contact at 2352 follows support_contact_body, whose 156 bytes from 2195 end at 2350.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_contact: StringResource by 
    lazy { StringResource("string:support_contact", "support_contact", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2352, 39),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_contact_body: StringResource by 
    lazy { StringResource("string:support_contact_body", "support_contact_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2195, 156),
        )) }

/**
 * 2392 + 62 + 1 = 2455, the offset of support_desktop_assist, so the desktop group starts right
 * after this entry.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_content_failed: StringResource by 
    lazy { StringResource("string:support_content_failed",
        "support_content_failed", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2392,
                62),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_assist: StringResource by 
    lazy { StringResource("string:support_desktop_assist",
        "support_desktop_assist", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2455,
                46),
        )) }

/**
 * support_desktop_body is one of the larger entries: 192 bytes, covering 2502 through 2693.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_body: StringResource by 
    lazy { StringResource("string:support_desktop_body",
        "support_desktop_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2502,
                192),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_guide: StringResource by 
    lazy { StringResource("string:support_desktop_guide",
        "support_desktop_guide", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2695,
                53),
        )) }

/**
 * The intro covers bytes 2749 through 2805. support_desktop_limit begins at 2807.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_intro: StringResource by 
    lazy { StringResource("string:support_desktop_intro",
        "support_desktop_intro", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2749,
                57),
        )) }

/**
 * support_desktop_limit is 205 bytes (2807 to 3011). support_desktop_tool_open starts right after
 * at 3013, ahead of support_desktop_tool at 3079.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_limit: StringResource by 
    lazy { StringResource("string:support_desktop_limit",
        "support_desktop_limit", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 2807,
                205),
        )) }

/**
 * 3013 + 65 + 1 = 3079, so the tool label is stored after the longer tool_open key.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_tool: StringResource by 
    lazy { StringResource("string:support_desktop_tool",
        "support_desktop_tool", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3079,
                52),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_desktop_tool_open: StringResource by 
    lazy { StringResource("string:support_desktop_tool_open",
        "support_desktop_tool_open", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3013,
                65),
        )) }

/**
 * support_discovery at 3275 is stored after support_discovery_boundary, whose 142 bytes from 3132
 * end at 3273.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_discovery: StringResource by 
    lazy { StringResource("string:support_discovery", "support_discovery", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3275, 41),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_discovery_boundary: StringResource by 
    lazy { StringResource("string:support_discovery_boundary",
        "support_discovery_boundary", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3132,
                142),
        )) }

/**
 * Covers bytes 3317 through 3395. support_feedback_autosave starts at 3397, beginning the feedback
 * group.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_empty_config_reason: StringResource by 
    lazy { StringResource("string:support_empty_config_reason",
        "support_empty_config_reason", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3317,
                79),
        )) }

/**
 * support_feedback at 4664 is stored after every other support_feedback_ entry;
 * support_feedback_validation ends at 4662.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback: StringResource by 
    lazy { StringResource("string:support_feedback", "support_feedback", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4664, 40),
        )) }

/**
 * The 133 bytes from 3397 end at 3529, one byte before support_feedback_boundary at 3531.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_autosave: StringResource by lazy {
    StringResource("string:support_feedback_autosave",
        "support_feedback_autosave", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3397,
                133),
        ))
}

/**
 * At 229 bytes (3531 to 3759), this is the largest span among these keys.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_boundary: StringResource by 
    lazy { StringResource("string:support_feedback_boundary",
        "support_feedback_boundary", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3531,
                229),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_contact: StringResource by lazy {
    StringResource("string:support_feedback_contact",
        "support_feedback_contact", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3761,
                88),
        ))
}

/**
 * 3850 + 94 + 1 = 3945, the start of support_feedback_intro.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_error: StringResource by lazy {
    StringResource("string:support_feedback_error",
        "support_feedback_error", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3850,
                94),
        ))
}

@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_intro: StringResource by lazy {
    StringResource("string:support_feedback_intro",
        "support_feedback_intro", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 3945,
                58),
        ))
}

/**
 * support_feedback_load_error covers bytes 4004 through 4114. support_feedback_message begins at
 * 4116.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_load_error: StringResource by 
    lazy { StringResource("string:support_feedback_load_error",
        "support_feedback_load_error", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4004,
                111),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_message: StringResource by lazy {
    StringResource("string:support_feedback_message",
        "support_feedback_message", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4116,
                76),
        ))
}

/**
 * The pending entry ends at 4256. support_feedback_saved begins at 4258, before
 * support_feedback_save.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_pending: StringResource by lazy {
    StringResource("string:support_feedback_pending",
        "support_feedback_pending", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4193,
                64),
        ))
}

/**
 * support_feedback_save at 4337 is stored after support_feedback_saved, which covers 4258 through
 * 4335. Here the declaration order and the storage order differ for this pair.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_save: StringResource by 
    lazy { StringResource("string:support_feedback_save",
        "support_feedback_save", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4337,
                53),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_saved: StringResource by 
    lazy { StringResource("string:support_feedback_saved",
        "support_feedback_saved", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4258,
                78),
        )) }

/**
 * 4391 + 67 + 1 = 4459, the start of support_feedback_server_boundary.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_saving: StringResource by lazy {
    StringResource("string:support_feedback_saving",
        "support_feedback_saving", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4391,
                67),
        ))
}

/**
 * The 136 bytes from 4459 end at 4594. support_feedback_validation begins at 4596.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_server_boundary: StringResource by 
    lazy { StringResource("string:support_feedback_server_boundary",
        "support_feedback_server_boundary", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4459,
                136),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_feedback_validation: StringResource by lazy {
    StringResource("string:support_feedback_validation",
        "support_feedback_validation", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4596,
                67),
        ))
}

/**
 * support_guide_missing covers 4705 through 4777, immediately after the bare support_feedback
 * entry (4664 + 40 + 1 = 4705).
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_guide_missing: StringResource by 
    lazy { StringResource("string:support_guide_missing",
        "support_guide_missing", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4705,
                73),
        )) }

/**
 * support_guide_step, 4779 to 4820, sits between support_guide_missing and support_help_intro.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_guide_step: StringResource by 
    lazy { StringResource("string:support_guide_step", "support_guide_step", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4779, 42),
        )) }

/**
 * support_help at 4949 follows support_help_intro, whose 126 bytes from 4822 end at 4947.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_help: StringResource by 
    lazy { StringResource("string:support_help", "support_help", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4949, 28),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_help_intro: StringResource by 
    lazy { StringResource("string:support_help_intro", "support_help_intro", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4822, 126),
        )) }

/**
 * support_history at 5616 comes after all the support_history_ entries; support_history_missing
 * ends at 5614.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_history: StringResource by 
    lazy { StringResource("string:support_history", "support_history", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5616, 39),
        )) }

/**
 * Covers bytes 4978 through 5023. It is the first history entry in the file and comes directly
 * after support_help (4949 + 28 + 1 = 4978).
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_detail: StringResource by 
    lazy { StringResource("string:support_history_detail",
        "support_history_detail", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 4978,
                46),
        )) }

/**
 * support_history_empty at 5176 is stored after support_history_empty_body, which spans 5025
 * through 5174.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_empty: StringResource by 
    lazy { StringResource("string:support_history_empty",
        "support_history_empty", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5176,
                53),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_empty_body: StringResource by lazy {
    StringResource("string:support_history_empty_body",
        "support_history_empty_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5025,
                150),
        ))
}

/**
 * The error title at 5373 follows its body, whose 142 bytes from 5230 end at 5371.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_error: StringResource by 
    lazy { StringResource("string:support_history_error",
        "support_history_error", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5373,
                53),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_error_body: StringResource by lazy {
    StringResource("string:support_history_error_body",
        "support_history_error_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5230,
                142),
        ))
}

/**
 * The missing title at 5536 follows its body, whose 108 bytes from 5427 end at 5534.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_missing: StringResource by 
    lazy { StringResource("string:support_history_missing",
        "support_history_missing", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5536,
                79),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_history_missing_body: StringResource by lazy {
    StringResource("string:support_history_missing_body",
        "support_history_missing_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5427,
                108),
        ))
}

/**
 * support_legal_missing at 5823 follows support_legal_missing_body, which covers 5656 through
 * 5821.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_legal_missing: StringResource by 
    lazy { StringResource("string:support_legal_missing",
        "support_legal_missing", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5823,
                61),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_legal_missing_body: StringResource by lazy {
    StringResource("string:support_legal_missing_body",
        "support_legal_missing_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5656,
                166),
        ))
}

/**
 * 5885 + 43 + 1 = 5929, the offset of support_not_configured.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_loading: StringResource by 
    lazy { StringResource("string:support_loading", "support_loading", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5885, 43),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_not_configured: StringResource by 
    lazy { StringResource("string:support_not_configured",
        "support_not_configured", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5929, 46),
        )) }

/**
 * support_open at 6299 is stored after support_open_unavailable, which spans 6230 through 6297.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_open: StringResource by 
    lazy { StringResource("string:support_open", "support_open", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6299, 36),
        )) }

/**
 * The cancelled entry ends at 6025. support_open_denied follows at 6027, then support_open_failed
 * at 6095 (6027 + 67 + 1).
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_open_cancelled: StringResource by 
    lazy { StringResource("string:support_open_cancelled",
        "support_open_cancelled", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 5976,
                50),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_open_denied: StringResource by 
    lazy { StringResource("string:support_open_denied",
        "support_open_denied", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6027,
                67),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_open_failed: StringResource by 
    lazy { StringResource("string:support_open_failed",
        "support_open_failed", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6095,
                67),
        )) }

/**
 * support_open_requested covers 6163 through 6228, between support_open_failed and
 * support_open_unavailable.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_open_requested: StringResource by 
    lazy { StringResource("string:support_open_requested",
        "support_open_requested", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6163,
                66),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_open_unavailable: StringResource by 
    lazy { StringResource("string:support_open_unavailable",
        "support_open_unavailable", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6230,
                68),
        )) }

/**
 * support_phone_guide begins at 6336, right after support_open (6299 + 36 + 1).
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_phone_guide: StringResource by 
    lazy { StringResource("string:support_phone_guide", "support_phone_guide", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6336, 51),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_photo: StringResource by 
    lazy { StringResource("string:support_photo", "support_photo", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6388, 29),
        )) }

/**
 * 6418 + 44 + 1 = 6463, the offset of support_privacy, followed by support_product at 6503.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_platform: StringResource by 
    lazy { StringResource("string:support_platform", "support_platform", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6418, 44),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_privacy: StringResource by 
    lazy { StringResource("string:support_privacy", "support_privacy", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6463, 39),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_product: StringResource by 
    lazy { StringResource("string:support_product", "support_product", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6503, 47),
        )) }

/**
 * support_recent at 6734 follows support_recent_empty (6681 through 6732), which in turn follows
 * support_recent_empty_body (6551 through 6679).
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_recent: StringResource by 
    lazy { StringResource("string:support_recent", "support_recent", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6734, 38),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_recent_empty: StringResource by 
    lazy { StringResource("string:support_recent_empty",
        "support_recent_empty", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6681,
                52),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_recent_empty_body: StringResource by 
    lazy { StringResource("string:support_recent_empty_body",
        "support_recent_empty_body", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6551,
                129),
        )) }

/**
 * support_record_id ends at 6825. support_record_resource_missing follows at 6827, ahead of
 * support_record_resource.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_record_id: StringResource by 
    lazy { StringResource("string:support_record_id", "support_record_id", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6773, 53),
        )) }

/**
 * support_record_resource, 187 bytes at 6919, follows support_record_resource_missing, which spans
 * 6827 through 6917.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_record_resource: StringResource by 
    lazy { StringResource("string:support_record_resource",
        "support_record_resource", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6919,
                187),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_record_resource_missing: StringResource by lazy {
    StringResource("string:support_record_resource_missing",
        "support_record_resource_missing", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 6827,
                91),
        ))
}

/**
 * 7107 + 67 + 1 = 7175, the start of support_record_type.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_record_time: StringResource by 
    lazy { StringResource("string:support_record_time", "support_record_time", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 7107, 67),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_record_type: StringResource by 
    lazy { StringResource("string:support_record_type", "support_record_type", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 7175, 55),
        )) }

/**
 * support_retry covers 7231 through 7259. support_revision starts at 7261.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_retry: StringResource by 
    lazy { StringResource("string:support_retry", "support_retry", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 7231, 29),
        )) }

@OptIn(InternalResourceApi::class)
internal val Res.string.support_revision: StringResource by 
    lazy { StringResource("string:support_revision", "support_revision", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 7261, 44),
        )) }

/**
 * support_status_discovered spans 7306 through 7350. support_status_exported begins at 7352.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_status_discovered: StringResource by 
    lazy { StringResource("string:support_status_discovered",
        "support_status_discovered", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 7306,
                45),
        )) }

/**
 * This is the last entry among these keys in support_strings.commonMain.cvr: 43 bytes from 7352,
 * ending at byte 7394.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.support_status_exported: StringResource by 
    lazy { StringResource("string:support_status_exported",
        "support_status_exported", setOf(
            ResourceItem(setOf(), "${MD}values/support_strings.commonMain.cvr", 7352,
                43),
        )) }

/**
 * Copies every accessor in this file into map under its bare key, the same value passed as the
 * second StringResource argument, so a caller can look strings up by name. Each value expression
 * reads a lazy property, so calling this function builds all the StringResource objects at once.
 * put replaces any existing value for a key. If several collectors write to one map, the last
 * writer wins for a shared key. The InternalResourceApi marker means callers must opt in as well.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Keys here omit the string: prefix used in each resource id. If a key written here differed
  // from the accessor's own key, a lookup by name would return a different resource than the
  // property does.
  map.put("app_name", Res.string.app_name)
  map.put("home_subtitle", Res.string.home_subtitle)
  map.put("home_title", Res.string.home_title)
  map.put("support_about", Res.string.support_about)
  map.put("support_about_body", Res.string.support_about_body)
  map.put("support_after_sales", Res.string.support_after_sales)
  map.put("support_after_sales_contact", Res.string.support_after_sales_contact)
  map.put("support_after_sales_contact_hint", Res.string.support_after_sales_contact_hint)
  map.put("support_after_sales_description", Res.string.support_after_sales_description)
  map.put("support_after_sales_description_hint", Res.string.support_after_sales_description_hint)
  // This call wraps onto two lines only for width; it stores support_after_sales_description_limit
  // like any other entry.
  map.put("support_after_sales_description_limit",
      Res.string.support_after_sales_description_limit)
  map.put("support_after_sales_error", Res.string.support_after_sales_error)
  map.put("support_after_sales_missing_description",
      Res.string.support_after_sales_missing_description)
  map.put("support_after_sales_missing_type", Res.string.support_after_sales_missing_type)
  map.put("support_after_sales_sending", Res.string.support_after_sales_sending)
  map.put("support_after_sales_sent", Res.string.support_after_sales_sent)
  map.put("support_after_sales_submit", Res.string.support_after_sales_submit)
  map.put("support_after_sales_type", Res.string.support_after_sales_type)
  map.put("support_album_guide", Res.string.support_album_guide)
  map.put("support_app_version", Res.string.support_app_version)
  // Insertion follows the declaration order above, not the byte order in the .cvr files. Offsets
  // play no part in this registration; only keys and resource objects go into the map.
  map.put("support_appearance", Res.string.support_appearance)
  map.put("support_appearance_dark", Res.string.support_appearance_dark)
  map.put("support_appearance_error", Res.string.support_appearance_error)
  map.put("support_appearance_intro", Res.string.support_appearance_intro)
  map.put("support_appearance_light", Res.string.support_appearance_light)
  map.put("support_appearance_loading", Res.string.support_appearance_loading)
  map.put("support_appearance_saving", Res.string.support_appearance_saving)
  map.put("support_appearance_system", Res.string.support_appearance_system)
  map.put("support_back", Res.string.support_back)
  map.put("support_build_number", Res.string.support_build_number)
  map.put("support_capability_available", Res.string.support_capability_available)
  map.put("support_capability_available_body", Res.string.support_capability_available_body)
  map.put("support_capability_desktop", Res.string.support_capability_desktop)
  map.put("support_capability_unavailable", Res.string.support_capability_unavailable)
  map.put("support_contact", Res.string.support_contact)
  map.put("support_contact_body", Res.string.support_contact_body)
  map.put("support_content_failed", Res.string.support_content_failed)
  map.put("support_desktop_assist", Res.string.support_desktop_assist)
  map.put("support_desktop_body", Res.string.support_desktop_body)
  map.put("support_desktop_guide", Res.string.support_desktop_guide)
  map.put("support_desktop_intro", Res.string.support_desktop_intro)
  map.put("support_desktop_limit", Res.string.support_desktop_limit)
  map.put("support_desktop_tool", Res.string.support_desktop_tool)
  map.put("support_desktop_tool_open", Res.string.support_desktop_tool_open)
  map.put("support_discovery", Res.string.support_discovery)
  map.put("support_discovery_boundary", Res.string.support_discovery_boundary)
  map.put("support_empty_config_reason", Res.string.support_empty_config_reason)
  // For a map that keeps insertion order, support_feedback is listed before its support_feedback_
  // siblings, even though its bytes are stored after them.
  map.put("support_feedback", Res.string.support_feedback)
  map.put("support_feedback_autosave", Res.string.support_feedback_autosave)
  map.put("support_feedback_boundary", Res.string.support_feedback_boundary)
  map.put("support_feedback_contact", Res.string.support_feedback_contact)
  map.put("support_feedback_error", Res.string.support_feedback_error)
  map.put("support_feedback_intro", Res.string.support_feedback_intro)
  map.put("support_feedback_load_error", Res.string.support_feedback_load_error)
  map.put("support_feedback_message", Res.string.support_feedback_message)
  map.put("support_feedback_pending", Res.string.support_feedback_pending)
  map.put("support_feedback_save", Res.string.support_feedback_save)
  map.put("support_feedback_saved", Res.string.support_feedback_saved)
  map.put("support_feedback_saving", Res.string.support_feedback_saving)
  map.put("support_feedback_server_boundary", Res.string.support_feedback_server_boundary)
  map.put("support_feedback_validation", Res.string.support_feedback_validation)
  map.put("support_guide_missing", Res.string.support_guide_missing)
  map.put("support_guide_step", Res.string.support_guide_step)
  map.put("support_help", Res.string.support_help)
  map.put("support_help_intro", Res.string.support_help_intro)
  map.put("support_history", Res.string.support_history)
  map.put("support_history_detail", Res.string.support_history_detail)
  map.put("support_history_empty", Res.string.support_history_empty)
  map.put("support_history_empty_body", Res.string.support_history_empty_body)
  map.put("support_history_error", Res.string.support_history_error)
  map.put("support_history_error_body", Res.string.support_history_error_body)
  map.put("support_history_missing", Res.string.support_history_missing)
  map.put("support_history_missing_body", Res.string.support_history_missing_body)
  map.put("support_legal_missing", Res.string.support_legal_missing)
  map.put("support_legal_missing_body", Res.string.support_legal_missing_body)
  map.put("support_loading", Res.string.support_loading)
  map.put("support_not_configured", Res.string.support_not_configured)
  map.put("support_open", Res.string.support_open)
  map.put("support_open_cancelled", Res.string.support_open_cancelled)
  map.put("support_open_denied", Res.string.support_open_denied)
  map.put("support_open_failed", Res.string.support_open_failed)
  map.put("support_open_requested", Res.string.support_open_requested)
  map.put("support_open_unavailable", Res.string.support_open_unavailable)
  map.put("support_phone_guide", Res.string.support_phone_guide)
  map.put("support_photo", Res.string.support_photo)
  map.put("support_platform", Res.string.support_platform)
  map.put("support_privacy", Res.string.support_privacy)
  map.put("support_product", Res.string.support_product)
  map.put("support_recent", Res.string.support_recent)
  map.put("support_recent_empty", Res.string.support_recent_empty)
  map.put("support_recent_empty_body", Res.string.support_recent_empty_body)
  map.put("support_record_id", Res.string.support_record_id)
  map.put("support_record_resource", Res.string.support_record_resource)
  map.put("support_record_resource_missing", Res.string.support_record_resource_missing)
  map.put("support_record_time", Res.string.support_record_time)
  map.put("support_record_type", Res.string.support_record_type)
  map.put("support_retry", Res.string.support_retry)
  map.put("support_revision", Res.string.support_revision)
  map.put("support_status_discovered", Res.string.support_status_discovered)
  // Each accessor declared above is put here once. A new accessor that is not added to this list
  // is still reachable through its property, but it is absent from any map this function fills.
  map.put("support_status_exported", Res.string.support_status_exported)
}
