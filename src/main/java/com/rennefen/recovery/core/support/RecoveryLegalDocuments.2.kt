package com.rennefen.recovery.core.support

object RecoveryLegalDocuments {

    // Builds the third-party SDK and information sharing list.
    private fun sdk_sharing(): LegalContent = LegalContent(
        title = "第三方 SDK 与信息共享清单",
        intro = "本清单区分第三方登录/支付 SDK、我们运营的业务与客服服务、操作系统能力以及本地技术组件。集成某个组件不代表它会接收全部扫描文件；具体信息处理应与用户主动使用的功能相对应。",
        version = "2026-11-18.2",
        sections = listOf(
            LegalSection(
                title = "一、微信 OpenSDK：登录与微信支付",
                paragraphs = listOf(
                    "提供者：深圳市腾讯计算机系统有限公司及微信支付相应服务主体。组件：微信 OpenSDK；Android 6.8.40、iOS 2.0.8、HarmonyOS 微信开放平台组件 1.0.23。微信支付的资金处理另适用相应支付服务规则。",
                    "用途和触发：在您同意相关条款后，主动选择微信登录或在支持的端选择微信支付时调用。当前本 App 不使用该 SDK 提供朋友圈分享、读取微信聊天记录或自动上传扫描结果。",
                    "信息范围与方式：本 App 向微信客户端传递发起授权或支付所需的应用标识、请求标识、授权范围或订单支付参数，并接收授权结果和支付状态。完成登录还涉及您允许提供的微信昵称、头像和账号关联信息；微信侧会按其规则处理必要的设备、应用、网络及安全信息。登录凭证和支付数据用于完成您选择的功能，不向本 App提供微信密码。",
                    "必要性和拒绝影响：不使用微信登录或微信支付时，不调用对应操作；可以继续使用不依赖该操作的本机功能，支持其他支付渠道时可自行选择。您可在微信的授权管理中解除第三方登录授权。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "微信 OpenSDK 个人信息处理规则",
                        uri = "https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8",
                    ),
                    LegalDocumentLink(
                        label = "微信隐私保护指引",
                        uri = "https://weixin.qq.com/cgi-bin/readtemplate?lang=zh_CN&t=weixin_agreement&s=privacy",
                    ),
                    LegalDocumentLink(
                        label = "腾讯隐私保护平台",
                        uri = "https://privacy.tencent.com/home",
                    ),
                ),
            ),
            LegalSection(
                title = "二、支付宝 App 支付客户端 SDK",
                paragraphs = listOf(
                    "提供者：支付宝（中国）网络技术有限公司。组件：Android 支付宝客户端 SDK 15.8.42、HarmonyOS 支付宝收银台 SDK 15.8.44。iOS 支付宝 App 支付 SDK 15.8.30。",
                    "用途和触发：您同意相关条款并主动选择支付宝支付后，用于调起支付、订单处理、风险控制和返回支付状态。取消或未选择该渠道时，不主动调用支付宝支付。",
                    "信息范围与方式：本 App 提供完成支付所需的订单和支付参数并接收结果；SDK 和支付宝服务可能依据版本、系统及其安全规则处理设备品牌/型号、操作系统和应用信息、IP 地址、网络类型、网络状态，以及 Android ID、OAID、Wi-Fi 参数等必要的支付风控信息。具体 SDK 处理范围及退出方式请查阅对应版本的官方政策。此类处理不表示本 App 将扫描文件或已安装应用扫描列表提交给支付宝。",
                    "必要性和拒绝影响：这些信息用于完成您选择的支付及交易安全。拒绝该渠道的必要处理会影响支付宝支付，不影响无关的本机扫描；可在可用时选择其他渠道。银行卡信息、支付密码和验证码由支付宝处理，不提交给本 App。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "支付宝 App 支付 SDK 隐私说明",
                        uri = "https://opendocs.alipay.com/common/02kiq3",
                    ),
                    LegalDocumentLink(
                        label = "支付宝相关隐私政策",
                        uri = "https://render.alipay.com/p/c/k2cx0tg8",
                    ),
                ),
            ),
            LegalSection(
                title = "三、在线客服与人工恢复服务",
                paragraphs = listOf(
                    "服务运营者：示例数码工作室。用户可见名称：在线客服。技术组件：DranoTia Compose、Android Visitor、Swift Visitor、HarmonyOS Visitor，当前集成版本 1.5.2。组件名称不代表向另一家独立主体出售或提供扫描资料。",
                    "用途和触发：在您明确同意当前隐私政策并主动进入在线客服后建立咨询会话。已同意时可直接进入聊天；未同意或已撤回时先展示隐私提示，授权记录保存成功前不创建客服标识、不初始化连接或发送会话请求。隐私政策的同意不代替会员付费合同的确认；您输入或明确确认发送后，处理文字、照片、视频、语音及自愿提供的联系方式，用于咨询、人工恢复和售后。麦克风只在主动语音操作时申请；选图或选视频取消不上传。",
                    "基础信息：随机客服安装标识、会话凭证、应用名称/版本/包名、平台及系统版本、设备型号、连接所需 IP 和网络信息。Android 在您同意并主动联系客服时还会提供本机账号编号（userNo），供客服核对咨询和售后。媒体压缩、播放和缓存用于您选择的附件，客服会话不会自动带入微信登录资料、会员权益、订单、恢复场景、本机应用列表或扫描结果。",
                    "服务及存储：当前客服服务地址为 https://helpdesk.example，服务器位于中国大陆。聊天和上传附件自提交之日起保存 15 天，期满删除；法律要求或处理具体争议所必需的记录按对应目的有限保存。本机凭证和临时文件按端侧安全存储、缓存及撤回规则管理。",
                    "信息控制：您可以拒绝隐私提示、不进入客服、不发送附件、取消语音或撤回隐私授权；撤回会关闭当前会话，再次连接需要重新同意；已发送材料的查阅、更正和删除可在客服提出。普通咨询不要求购买会员，人工恢复包含在会员或所购服务约定范围内的费用中。当前关闭营销弹窗和主动营销通知，前台消息提醒不是系统远程推送。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "本 App 隐私政策",
                        uri = "privacy_policy.html",
                    ),
                ),
            ),
            LegalSection(
                title = "四、我们运营的业务服务与受托基础设施",
                paragraphs = listOf(
                    "运营者：示例数码工作室。我们通过配套业务接口提供账号、会员、商品、订单与支付核验服务；业务及客服服务器均位于中国大陆。",
                    "处理内容：当前隐私同意记录成功保存后，App 进入前台时向我们运营的业务服务提交设备业务标识、厂商、机型、系统与 App 版本，以申请或恢复本机账号编号（userNo）；未同意或已撤回时不注册。该请求不初始化微信/支付宝支付或客服 SDK。您主动使用对应功能时，另处理微信授权结果、会员商品、订单金额、支付渠道、核验结果及必要请求、安全信息。用于登录、商品展示、订单核验、权益管理和售后，不接收本机扫描文件作为自动上传内容。",
                    "Android ID 的处理者为示例数码工作室。成功保存隐私同意后，App 的业务账号模块通过 Android 系统安全设置读取 Android ID（ANDROID_ID），不可用时使用本机保存的随机 UUID，已经建立的设备绑定沿用原业务标识。设备业务标识和上述设备、应用信息通过 HTTPS 发送至本公司业务服务器，用于申请或恢复 userNo、关联订单和会员权益。Kotlin 协程支持库为上述业务代码提供任务调度，不独立收集 Android ID，也不接收安装列表。",
                    "受托存储、网络和运维服务只在提供相关业务的必要范围内处理信息，我们对其用途、安全与删除作出约束并承担相应责任。若引入其他独立接收方或改变处理目的、方式和类型，将按法律要求更新告知并取得必要同意，不能用本条代替具体接收方的披露。",
                    "业务和客服接口当前使用 HTTPS/WSS。客户端允许使用合法 HTTP 资源地址；HTTP 连接不具备 HTTPS 的传输加密保护。我们不通过关闭证书校验来绕过连接错误。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "五、操作系统提供的能力",
                paragraphs = listOf(
                    "Android：系统照片/视频读取、文件选择器与文件夹授权、媒体存储、前台任务和通知，以及应用查询、Keystore 等能力，用于用户允许的扫描、保存、应用选择、进度和凭证保护。应用列表由 App 在保存隐私同意记录后，于“按应用扫描”中调用系统接口获取，用于展示应用和定位扫描目录，仅在设备本地处理。处理范围由系统与您的授权决定；应用不能通过会员身份扩大系统权限。",
                    "iOS：系统照片/文件选择器、麦克风及 Keychain 等能力用于客服材料选择、主动语音和凭证保护；当前不提供全盘扫描；恢复服务按页面开放渠道付款。HarmonyOS：系统文件夹选择、文件读写、网络、麦克风及关键资产存储等能力，按实际扫描、客服和支付功能使用。",
                    "这些系统能力由相应操作系统或设备厂商提供。您启用的系统云相册、备份或同步服务，受您与系统提供者之间的设置和规则管理，不能视为本 App 自动上传扫描结果。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "Apple 隐私政策",
                        uri = "https://www.apple.com.cn/legal/privacy/",
                    ),
                    LegalDocumentLink(
                        label = "Google 隐私权政策",
                        uri = "https://policies.google.com/privacy?hl=zh-CN",
                    ),
                    LegalDocumentLink(
                        label = "华为消费者业务隐私声明",
                        uri = "https://consumer.huawei.com/cn/privacy/privacy-policy/",
                    ),
                ),
            ),
            LegalSection(
                title = "六、本地与开源技术组件",
                paragraphs = listOf(
                    "Glide 5.0.9：用于 Android 图片预览、解码和图片缓存。扫描预览优先读取本机已获权限的内容，不因使用 Glide 自动将本机照片发送给组件作者。",
                    "AndroidX Media3 1.11.1、ExifInterface 1.4.2：用于视频播放和图片元数据解析；读取实际选择或已获准的媒体。遇到您主动打开的远程媒体时，网络请求面向该资源服务器，不面向开源组件作者。",
                    "Ktor 3.2.2、OkHttp、系统网络引擎：按 App 的业务请求或客服连接进行网络传输，不自行决定账号、订单和文件的收集目的。请求接收方是相应业务或资源服务；使用开源网络库不表示向其作者分享数据。",
                    "Compose、Kotlin 协程、序列化、系统 SQLite、平台文件读写与本地目录组件：用于界面、并发、数据格式、本机索引和文件读取，不属于独立的广告分析或数据收集服务。启动所需的系统与 App 版本、权限状态、设置及本机记录在设备上处理，不因此向组件作者提供资料。Android 已关闭 Emoji 字体组件的自动初始化，使用系统已有字体，不在启动时自动查询或下载字体服务；应用资源、生命周期及本机性能配置组件不因初始化而获得扫描内容的上传权限。相关开源许可证与署名按各组件要求保留。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "七、您的选择与我们的责任",
                paragraphs = listOf(
                    "隐私投诉、个人信息查阅、更正、复制或删除、账号注销及相关售后，也可直接发送邮件至 support@mail.example。拒绝或撤回 App 内隐私授权后仍可使用此邮箱，无需先重新同意隐私政策或建立客服会话；邮件中请仅提供定位请求所需的账号、订单及说明，不要发送支付密码、验证码或无关敏感材料。我们将在核验必要身份材料后 15 个工作日内答复，法律规定更短期限的从其规定。",
                    "您可拒绝某项非必要功能、选择可用的其他支付方式、撤回系统权限或在“我的—关于”撤回隐私授权。停止某项服务不影响与其无关的本机功能。通用协议确认不替代涉及敏感个人信息、向其他独立处理者提供信息等场景依法需要的单独同意。",
                    "对本清单、账号或聊天资料删除有疑问，请通过 App 内“联系客服”或“我的—联系客服”联系示例数码工作室。我们将按隐私政策处理，并随实际接入和版本变化更新披露。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "隐私政策",
                        uri = "privacy_policy.html",
                    ),
                    LegalDocumentLink(
                        label = "个人信息收集清单",
                        uri = "privacy_collection.html",
                    ),
                ),
            ),
        ),
        metadata = listOf(
            LegalMetadataField("适用产品", "照片视频恢复"),
            LegalMetadataField("运营方", "示例数码工作室"),
            LegalMetadataField("更新日期", "2026年11月18日"),
            LegalMetadataField("生效日期", "2026年11月18日"),
            LegalMetadataField("协议版本", "2026-11-18.2"),
        ),
    )

}
