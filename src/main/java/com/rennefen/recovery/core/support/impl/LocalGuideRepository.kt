/*
 * Serves a fixed, in-memory set of guide pages, chosen by platform. The desktop and album guides
 * are built once per repository instance. The phone guide is rebuilt on each list call because one
 * of its steps depends on the platform. get searches that same list, so its result follows the
 * same platform filtering.
 */
package com.rennefen.recovery.core.support.impl

import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.support.GuideContent
import com.rennefen.recovery.core.support.GuideKind
import com.rennefen.recovery.core.support.GuideRepository
import com.rennefen.recovery.core.support.GuideStep

/** 本地固定的操作指南；iOS 平台不提供手机操作教程。 */
class LocalGuideRepository : GuideRepository {
    private val desktop = GuideContent(
        kind = GuideKind.Desktop,
        title = "电脑操作教程",
        introduction = "电脑协助方案准备中，尚未提供可下载的电脑工具或连接流程。",
        steps = listOf(
            GuideStep("确认工具来源", "仅在获取电脑工具页面提供正式发布地址后，再按对应工具说明操作。当前无需下载安装其他来源的工具。"),
            GuideStep("确认可处理的内容", "是否能够处理取决于工具、设备与可用数据来源。使用电脑不会自动获得其他应用私有数据的访问权限。"),
            GuideStep("按正式说明继续", "设备连接、预览和保存步骤将随实际工具提供。本期不会连接手机、建立配对或解析备份。")
        )
    )

    private val album = GuideContent(
        kind = GuideKind.Album,
        title = "检查手机相册",
        introduction = "这是一份人工检查指南，App 不会自动读取隐藏相册或已删除项目。",
        steps = listOf(
            GuideStep("查看可见内容", "自行打开手机相册，检查仍可查看的照片和视频，也可检查自己已保存的副本。"),
            GuideStep("检查系统保留功能", "若相册提供已删除内容保留或隐藏内容管理功能，可自行检查。具体名称、位置和可用内容以手机显示为准。"),
            GuideStep("确认内容是否仍存在", "保留时间、同步设置和清理操作会影响可用内容。这些检查不能保证恢复已删除的原片。")
        )
    )

    /**
     * iOS yields two guides, desktop then album; every other platform yields three, with the phone
     * guide first.
     */
    override fun list(platform: PlatformKind): List<GuideContent> = when (platform) {
        PlatformKind.Ios -> listOf(desktop, album)
        else -> listOf(phone(platform), desktop, album)
    }

    /**
     * Returns null when the kind is absent, e.g. GuideKind.Phone on iOS; firstOrNull takes the
     * first match in list order.
     */
    override fun get(kind: GuideKind, platform: PlatformKind): GuideContent? =
        list(platform).firstOrNull { it.kind == kind }

    /**
     * Only the first step varies: Harmony gets its own wording, and any other platform that
     * reaches here gets the default text.
     */
    private fun phone(platform: PlatformKind): GuideContent = GuideContent(
        kind = GuideKind.Phone,
        title = "手机操作教程",
        introduction = "本期提供操作说明，手机查找、预览和保存能力尚未接入。",
        steps = listOf(
            GuideStep(
                "了解当前状态",
                if (platform == PlatformKind.Harmony) {
                    "手机文件准备、选择与查找流程暂未开放，无需现在压缩或准备大文件。"
                } else {
                    "首页可选择照片或视频，开始查找会说明当前能力，不会扫描手机。"
                }
            ),
            GuideStep("先检查已有内容", "可自行查看相册中仍可见的照片和视频；系统是否保留已删除内容，以手机显示为准。"),
            GuideStep("等待能力接入", "当前不能读取其他应用的私有缓存，也不会生成恢复结果。可查看电脑协助说明，了解后续条件。")
        )
    )
}
