/*
 * Lists the kinds of content a user can ask to recover, each with a title, short detail, the
 * conditions shown before help, and the RecoveryScene it falls under.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.product.RecoveryScene

/**
 * Several items share one scene: WechatPhotos, WechatVideos and Chats map to Wechat, and
 * Documents, Audio and Other map to Other, so grouping by scene gives three items for each of
 * those two scenes.
 */
enum class RecoveryItem(
    val title: String,
    val detail: String,
    val condition: String,
    val scene: RecoveryScene
) {
    Photos(
        "相册照片", "误删、换机后找不到、相册缺失",
        "先核对最近删除、iCloud 照片及电脑上的副本。已永久删除且没有副本时，可能无法找回。",
        RecoveryScene.Album
    ),
    Videos(
        "手机视频", "拍摄视频、下载视频、导出作品",
        "区分文件丢失与播放故障，检查原拍摄设备、保存位置和已有备份。",
        RecoveryScene.Video
    ),
    WechatPhotos(
        "微信照片", "聊天图片过期、原图打不开",
        "检查原聊天、相册和其他设备上的副本；缩略图不等于原图，过期原图不保证找回。",
        RecoveryScene.Wechat
    ),
    WechatVideos(
        "微信视频", "聊天视频失效、清理后找不到",
        "核对已保存的视频、发送者副本与已有聊天备份。App 无法直接读取微信内部数据。",
        RecoveryScene.Wechat
    ),
    Chats(
        "聊天记录", "微信等应用的文字与聊天附件",
        "需先确认使用的应用、设备和备份情况；优先评估官方迁移、备份与还原方式，不能保证恢复已删除记录。",
        RecoveryScene.Wechat
    ),
    Documents(
        "文档文件", "PDF、Word、Excel、PPT 等",
        "检查“文件”、iCloud 云盘、原应用及电脑备份。只有仍保留的文件或可用备份，才可能继续处理。",
        RecoveryScene.Other
    ),
    Audio(
        "录音与音频", "语音备忘录、已保存的音频文件",
        "检查最近删除、原应用和导出副本；聊天语音需根据聊天备份另行评估。",
        RecoveryScene.Other
    ),
    Other(
        "其他内容", "通讯录、备忘录及其他数据",
        "说明数据来源和丢失经过，由客服判断适用方法与处理条件。未确认前不承诺支持。",
        RecoveryScene.Other
    )
}
