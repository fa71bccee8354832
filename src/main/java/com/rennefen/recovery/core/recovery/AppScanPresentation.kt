/*
 * Turns package names and strategy ids into what the scan screens show. commonScanAppRank gives
 * three fixed packages ranks 0 to 2, a gallery app rank 3, and listed packages ranks from 4 up,
 * and isCommonScanApp counts any rank below Int.MAX_VALUE as common. appScanPermissionFor maps a
 * strategy id, or its prefix, to the permission needed before the scan starts. appScanAccessNotice
 * picks the notice for a failed folder access and checks exhaustion before it looks at the choice
 * state.
 */
package com.rennefen.recovery.core.recovery

/**
 * Rank is position in this list plus 4, so the order here is the sort order.
 */
private val commonScanPackages = listOf(
    "com.tencent.qqlite",
    "com.tencent.tim",
    "com.ss.android.ugc.aweme.lite",
    "com.smile.gifmaker",
    "com.kuaishou.nebula",
    "com.xingin.xhs",
    "com.sina.weibo",
    "com.tencent.wework",
    "com.alibaba.android.rimet",
    "com.immomo.momo",
    "org.telegram.messenger",
    "com.whatsapp",
    "com.facebook.orca",
    "com.instagram.android",
)

/** Lower rank sorts earlier; Int.MAX_VALUE marks an app that is not a common scan app. */
fun commonScanAppRank(packageName: String, isGallery: Boolean = false): Int = when (packageName) {
    "com.tencent.mm" -> 0
    "com.tencent.mobileqq" -> 1
    "com.ss.android.ugc.aweme" -> 2
    else -> if (isGallery) {
        // The gallery check runs only after the three fixed names fail to match, so those packages
        // keep ranks 0 to 2 even when isGallery is true.
        3
    } else {
        // Index 0 gives rank 4 and index 3 gives rank 7; a name not in the list gets
        // Int.MAX_VALUE.
        commonScanPackages.indexOf(packageName)
            .takeIf { it >= 0 }
            ?.plus(4)
            ?: Int.MAX_VALUE
    }
}

fun isCommonScanApp(packageName: String, isGallery: Boolean = false): Boolean =
    commonScanAppRank(packageName, isGallery) != Int.MAX_VALUE

/** Only the legacy strategy without broad access needs the shared-storage declaration. */
fun appScanPermissionFor(strategyId: String, broadGranted: Boolean): AppScanPermission = when {
    // When broad access is granted, legacy needs nothing; otherwise it needs the shared-storage
    // declaration.
    strategyId == "legacy" -> if (broadGranted) AppScanPermission.None else AppScanPermission.SharedStorage
    strategyId == "persisted" || strategyId == "not-found" -> AppScanPermission.None
    // Direct media and file strategies need no upfront request.
    strategyId.startsWith("media-direct:") || strategyId.startsWith("file:") -> AppScanPermission.None
    else -> AppScanPermission.AppFolder
}

/** Builds the notice shown when a scan could not start after a folder access attempt. */
fun appScanAccessNotice(
    state: SourceChoiceState,
    appName: String,
    exhausted: Boolean = false,
    strategyId: String = "",
    nextStrategyId: String = "",
): AppScanAccessNotice = when {
    // Exhaustion is checked before every state, so a wrong folder on the last attempt still shows
    // this notice.
    exhausted -> AppScanAccessNotice(
        title = "还没能开始扫描",
        message = "已尝试当前可用的授权方式，仍无法读取${appName}的文件夹。可以联系客服帮你处理。",
    )
    state == SourceChoiceState.WrongFolder -> AppScanAccessNotice(
        title = "选中的文件夹不对",
        message = "这次没有选中${appName}所需的文件夹，扫描还没开始。请返回重新选择应用。",
    )
    // Cancelled splits three ways: the current strategy is zw-, the next strategy is zw-, or
    // neither. The current strategy is checked first.
    state == SourceChoiceState.Cancelled && strategyId.startsWith("zw-") -> AppScanAccessNotice(
        title = "还未取得应用文件夹权限",
        message = "这一项仍需打开${appName}的文件夹。如果系统显示“media”或其他位置，说明没有定位到目标，请返回，无需授权其他文件夹。可以继续尝试下一项。",
    )
    state == SourceChoiceState.Cancelled && nextStrategyId.startsWith("zw-") -> AppScanAccessNotice(
        title = "接下来尝试兼容定位",
        message = "下一种方式仍在查找${appName}的文件夹。如果系统打开“media”或其他位置，说明没有定位成功，请直接返回，无需授权。",
    )
    state == SourceChoiceState.Cancelled -> AppScanAccessNotice(
        title = "授权还没完成",
        message = "如果系统提示“无法使用此文件夹”，可以继续尝试兼容授权。选错应用或不想继续，可以取消并返回。",
    )
    else -> AppScanAccessNotice(
        title = "这次没能开始扫描",
        message = "暂时无法读取${appName}的文件夹，请重试。",
    )
}
