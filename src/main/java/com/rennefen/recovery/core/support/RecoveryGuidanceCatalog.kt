/*
 * Holds a fixed, in-memory catalog of recovery guidance, with one RecoveryGuidance per
 * RecoveryScene. Each entry carries a title, an introduction, an optional source link and an
 * ordered list of RecoveryCheck items, each with an id, a title and an instruction. Callers either
 * read the whole list through all or look up one scene through forScene, which scans that same
 * list. The list is exposed as a read-only List, so both entry points see the same entries.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.product.RecoveryScene

/**
 * Being a Kotlin object, the catalog is built once, on first access to the object, and shared by
 * every caller.
 */
object RecoveryGuidanceCatalog {
    /**
     * Entries appear in the order Album, Wechat, Video, Other, with exactly one per scene. Check
     * ids are unique within a scene but not across scenes: "backup" appears under both Album and
     * Other, and "copies" under both Wechat and Other. Any state keyed by check id must therefore
     * also include the scene. The Wechat entry passes no sourceUrl, so it takes whatever default
     * the RecoveryGuidance constructor gives that parameter.
     */
    val all: List<RecoveryGuidance> = listOf(
        RecoveryGuidance(
            scene = RecoveryScene.Album,
            title = "相册照片",
            introduction = "先检查系统保留的项目，再核对同步位置和已有副本。",
            sourceUrl = "https://support.apple.com/zh-cn/118558",
            checks = listOf(
                RecoveryCheck(
                    id = "recent",
                    title = "检查最近删除",
                    instruction = "自行打开“照片”中的“最近删除”，按提示解锁。Apple 通常保留删除的照片和视频 30 天；若已永久删除或保留期已过，这里可能没有需要的内容。",
                ),
                RecoveryCheck(
                    id = "hidden",
                    title = "检查已隐藏与共享图库",
                    instruction = "查看“已隐藏”，并切换个人图库与共享图库检查。项目可能仍存在，只是当前视图没有显示；不要为了查找而删除或退出共享图库。",
                ),
                RecoveryCheck(
                    id = "cloud",
                    title = "核对 iCloud 照片",
                    instruction = "确认使用的是保存照片时的 Apple 账户，查看 iCloud 照片及同步状态。iCloud 照片属于同步，同步设备上的删除也可能同步到云端，不能把同步当成独立备份。",
                ),
                RecoveryCheck(
                    id = "backup",
                    title = "查找已有备份或副本",
                    instruction = "检查自己电脑、其他云盘或已导出的副本。已开启 iCloud 照片的内容通常不再包含于 iCloud 云备份；不要仅为尝试找照片而抹掉或还原整台设备。",
                ),
            ),
        ),
        RecoveryGuidance(
            scene = RecoveryScene.Wechat,
            title = "微信照片和视频",
            introduction = "从聊天中仍可查看的内容、已保存文件和发送者副本开始。",
            checks = listOf(
                RecoveryCheck(
                    id = "saved",
                    title = "检查已保存到相册的内容",
                    instruction = "在“照片”中按大致日期查找，也检查自己曾保存到“文件”或电脑上的副本。本 App 不会读取微信的私有聊天数据。",
                ),
                RecoveryCheck(
                    id = "chat",
                    title = "回到原聊天检查",
                    instruction = "在微信内找到原聊天，查看图片或视频是否仍能打开、下载或保存。过期、被清理或原文件缺失时，不保证可以再次下载。",
                ),
                RecoveryCheck(
                    id = "sender",
                    title = "询问原发送者",
                    instruction = "如方便，可向原发送者询问是否还保留原文件，并请其重新发送。缩略图或截图不等于原片，重新保存也不会提升原有清晰度。",
                ),
                RecoveryCheck(
                    id = "copies",
                    title = "核对自己的其他设备与备份",
                    instruction = "检查自己原先使用的其他设备及已有聊天备份。先核对备份时间和内容，不要清理微信、卸载应用或覆盖现有备份来尝试恢复。",
                ),
            ),
        ),
        RecoveryGuidance(
            scene = RecoveryScene.Video,
            title = "手机视频",
            introduction = "区分视频找不到和视频存在但不能播放，再按来源查找副本。",
            sourceUrl = "https://support.apple.com/zh-cn/118558",
            checks = listOf(
                RecoveryCheck(
                    id = "photos",
                    title = "检查照片与最近删除",
                    instruction = "在“照片”中按视频类型与大致日期查找，并检查“最近删除”。系统保留的已删除视频需由你在“照片”中操作恢复。",
                ),
                RecoveryCheck(
                    id = "files",
                    title = "检查文件与保存位置",
                    instruction = "在“文件”中检查你自己使用的本机目录、iCloud 云盘和下载位置，并在原拍摄或编辑 App 中查看已有作品。不同 App 的数据不一定在同一位置。",
                ),
                RecoveryCheck(
                    id = "original",
                    title = "寻找原片与导出副本",
                    instruction = "核对拍摄设备、电脑、其他云盘以及发送者保留的原片。编辑后的版本、压缩版本与原片可能是不同文件。",
                ),
                RecoveryCheck(
                    id = "playback",
                    title = "区分丢失与播放问题",
                    instruction = "若文件仍存在但打不开，先保留现有文件，再核对格式、文件大小和是否下载完整。本 App 提供排查建议，不会修复损坏的视频。",
                ),
            ),
        ),
        RecoveryGuidance(
            scene = RecoveryScene.Other,
            title = "其他场景",
            introduction = "先确认原来保存在哪里，避免在没有核对副本前覆盖数据。",
            sourceUrl = "https://support.apple.com/zh-cn/108771",
            checks = listOf(
                RecoveryCheck(
                    id = "origin",
                    title = "确定原保存位置",
                    instruction = "回想文件来自相册、聊天、浏览器、拍摄或编辑 App，记录大致时间。在对应来源中查找，不能从单个目录为空推断所有副本都已丢失。",
                ),
                RecoveryCheck(
                    id = "copies",
                    title = "检查现有副本",
                    instruction = "查看自己使用的电脑、云盘、外部存储和其他设备，留意不同账号、日期和文件名。不要向陌生人提供账号密码或验证码。",
                ),
                RecoveryCheck(
                    id = "backup",
                    title = "核对备份时间与内容",
                    instruction = "先检查是否确有丢失之前的备份，再了解备份包含什么。同步和备份不是同一件事，还原设备可能覆盖当前数据。",
                ),
                RecoveryCheck(
                    id = "preserve",
                    title = "保留当前数据再咨询",
                    instruction = "先保留仍能访问的文件与必要信息。无法确认下一步影响时，可以带着排查记录咨询；人工协助也不保证找回指定内容。",
                ),
            ),
        ),
    )

    /**
     * A linear scan that returns the first entry whose scene matches, so with four entries it
     * makes at most four comparisons. If no entry matches, first throws NoSuchElementException.
     * Any new RecoveryScene value therefore needs a matching entry in all before it is looked up
     * here. If two entries shared a scene, the earlier one would always be returned.
     */
    fun forScene(scene: RecoveryScene): RecoveryGuidance = all.first { it.scene == scene }
}
