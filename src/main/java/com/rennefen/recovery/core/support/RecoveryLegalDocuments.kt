/*
 * Supplies the app's built-in legal texts as LegalContent values, and maps a link target back to
 * the document it names so that links between documents open in-app. document dispatches each
 * LegalType to a private builder that assembles title, body, revision, ordered sections with their
 * paragraphs and links, and metadata; each call builds a new value. Every link url in the builders
 * is either an https address, which typeForFile refuses so it opens externally, or one of the five
 * file names in files. Four builders take revision and metadata from LEGAL_REVISION through
 * documentMetadata, while sdk_sharing writes the same values as literals.
 */
package com.rennefen.recovery.core.support

/**
 * Shared revision for the privacy policy, user agreement, information list and membership
 * agreement: each passes it as revision, and documentMetadata repeats it as the version metadata
 * field. The SDK sharing list does not read it, because its revision string and version field are
 * literals. Changing this constant alone therefore leaves that document on its own value, and both
 * places must be edited together to keep all five documents on one revision. Internal visibility
 * makes it visible across the module.
 */
internal const val LEGAL_REVISION = "2026-11-18.2"

/**
 * The only stored value is the files map, and the document builders are plain functions. Each
 * document call therefore constructs every section, paragraph and link again rather than returning
 * a cached object, so two calls for the same type give separate objects with the same content.
 */
object RecoveryLegalDocuments {

    /**
     * The local file name each document is published under. In-document links that name one of
     * these files open the matching document inside the app.
     */
    private val files: Map<LegalType, String> = mapOf(
        LegalType.Privacy to "privacy_policy.html",
        LegalType.Terms to "user_agreement.html",
        LegalType.PersonalInformation to "privacy_collection.html",
        LegalType.SdkSharing to "sdk_sharing.html",
        LegalType.Membership to "membership_agreement.html",
    )

    /** The built-in text of [type]; its url is left for the provider to fill in. */
    fun document(type: LegalType): LegalContent = when (type) {
        // The when has no else branch and must cover every LegalType, so adding a type fails to
        // compile until a builder is wired in here. A new type also needs an entry in files;
        // otherwise typeForFile never returns it and links to it do not open in-app. The privacy
        // policy is the most common link target: each of the other four documents links to
        // privacy_policy.html.
        LegalType.Privacy -> privacy()
        // The user agreement is published as user_agreement.html. The privacy policy's rights
        // section and the membership agreement's last section link to it, and it links in turn to
        // the membership agreement and the privacy policy.
        LegalType.Terms -> terms()
        // The builder name differs from its file name: this type is published as
        // privacy_collection.html, which the privacy policy and the SDK sharing list link to.
        // typeForFile("privacy_collection.html") returns PersonalInformation, not Privacy.
        LegalType.PersonalInformation -> personal_information()
        // The SDK sharing list is published as sdk_sharing.html and is linked from the privacy
        // policy's sharing section and from the information list. It is the only document whose
        // metadata is not built by documentMetadata. It is also the only one whose sections mix
        // external https links with local file links.
        LegalType.SdkSharing -> sdk_sharing()
        // The membership agreement is published as membership_agreement.html; the user agreement's
        // paid-service section is the only place that links to it.
        LegalType.Membership -> membership()
    }

    /**
     * The document a link names by file, such as "privacy_policy.html" or
     * "./privacy_collection.html#list"; query and fragment are ignored. Web addresses (http/https)
     * give null, so they still open in the browser even when they end in one of these names.
     */
    fun typeForFile(urlOrFile: String): LegalType? {
        // Surrounding spaces and newlines are dropped first, so "  privacy_policy.html " resolves
        // to Privacy, and a padded web address is still caught by the scheme check below.
        val value = urlOrFile.trim()
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) return null
        // The fragment is cut first, then the query, then the path, so fragment and query may
        // appear in either order. Trace: "./privacy_collection.html#list" becomes
        // "./privacy_collection.html", is unchanged at the '?' step, then becomes
        // "privacy_collection.html". For "terms/user_agreement.html?x=1#top" the steps give
        // "terms/user_agreement.html?x=1", "terms/user_agreement.html" and "user_agreement.html".
        // A value without '/' is kept whole, because substringAfterLast returns the full string
        // when the delimiter is missing.
        val name = value.substringBefore('#').substringBefore('?').substringAfterLast('/')
        // An empty name leaves nothing to match, so this returns null without searching. That
        // happens for an empty or blank input, a bare fragment such as "#top", a bare query such
        // as "?a=1", or a path ending in '/' such as "docs/".
        if (name.isEmpty()) return null
        // File names are compared ignoring case, so "Privacy_Policy.HTML" resolves to Privacy. The
        // five names are distinct, so at most one entry can match and firstOrNull only decides
        // between a match and none. A name outside the map, such as "about.html", or a partial
        // one, such as "privacy", gives null.
        return files.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.key
    }

    // Builds the third-party SDK and information sharing list.
    private fun sdk_sharing(): LegalContent = LegalContent(
        title = "第三方 SDK 与信息共享清单",
        body = "本清单区分第三方登录/支付 SDK、我们运营的业务与客服服务、操作系统能力以及本地技术组件。集成某个组件不代表它会接收全部扫描文件；具体信息处理应与用户主动使用的功能相对应。",
        revision = "2026-11-18.2",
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
                        url = "https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8",
                    ),
                    LegalDocumentLink(
                        label = "微信隐私保护指引",
                        url = "https://weixin.qq.com/cgi-bin/readtemplate?lang=zh_CN&t=weixin_agreement&s=privacy",
                    ),
                    LegalDocumentLink(
                        label = "腾讯隐私保护平台",
                        url = "https://privacy.tencent.com/home",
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
                        url = "https://opendocs.alipay.com/common/02kiq3",
                    ),
                    LegalDocumentLink(
                        label = "支付宝相关隐私政策",
                        url = "https://render.alipay.com/p/c/k2cx0tg8",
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
                        url = "privacy_policy.html",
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
                        url = "https://www.apple.com.cn/legal/privacy/",
                    ),
                    LegalDocumentLink(
                        label = "Google 隐私权政策",
                        url = "https://policies.google.com/privacy?hl=zh-CN",
                    ),
                    LegalDocumentLink(
                        label = "华为消费者业务隐私声明",
                        url = "https://consumer.huawei.com/cn/privacy/privacy-policy/",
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
                        url = "privacy_policy.html",
                    ),
                    LegalDocumentLink(
                        label = "个人信息收集清单",
                        url = "privacy_collection.html",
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

    // The metadata every document of this revision shows.
    private fun documentMetadata(): List<LegalMetadataField> = listOf(
        LegalMetadataField("适用产品", "照片视频恢复"),
        LegalMetadataField("运营方", "示例数码工作室"),
        LegalMetadataField("更新日期", "2026年11月18日"),
        LegalMetadataField("生效日期", "2026年11月18日"),
        LegalMetadataField("协议版本", LEGAL_REVISION),
    )

    // Builds the privacy policy.
    private fun privacy(): LegalContent = LegalContent(
        title = "隐私政策",
        body = "本政策说明照片视频恢复（以下称“本 App”）在扫描、预览、导出、账号、会员和客服等功能中如何处理您的个人信息。扫描和预览在设备本地进行，扫描到的照片和视频不会自动上传。",
        revision = LEGAL_REVISION,
        sections = listOf(
            LegalSection(
                title = "一、我们处理的信息",
                paragraphs = listOf(
                    "本机扫描：您选择的文件夹、手机存储或应用目录中的照片和视频，以及文件名、大小、尺寸、时长和日期，只用于在本机建立结果索引、生成预览和保存到相册，不上传到我们的服务器。",
                    "账号与会员：您同意本政策后，为申请或恢复本机账号编号（userNo），App 发送设备业务标识、厂商、机型、系统与 App 版本；使用微信登录时处理您授权的昵称、头像和账号关联信息；开通会员时处理套餐、订单、金额、支付渠道和支付结果。",
                    "客服与售后：您主动联系客服或提交售后申请时，处理您输入或选择发送的文字、图片、视频、语音和联系方式。",
                    "本机记录：外观设置、恢复记录、反馈草稿、排查进度和隐私同意记录保存在本机私有存储中。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "个人信息收集清单",
                        url = "privacy_collection.html",
                    ),
                ),
            ),
            LegalSection(
                title = "二、第三方 SDK 与信息共享",
                paragraphs = listOf(
                    "微信登录、微信支付和支付宝支付由相应 SDK 在您主动选择时调用，各组件处理的信息、目的和方式见《第三方 SDK 共享清单》。除此以外，我们不向其他第三方出售或提供您的个人信息，法律法规另有规定的除外。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "第三方 SDK 共享清单",
                        url = "sdk_sharing.html",
                    ),
                ),
            ),
            LegalSection(
                title = "三、系统权限",
                paragraphs = listOf(
                    "App 只在您使用相应功能时申请照片和视频读取、文件夹授权、应用列表查询、通知和麦克风等权限。拒绝某项权限只影响依赖它的功能，您可随时在系统设置中关闭。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "四、保存与保护",
                paragraphs = listOf(
                    "业务和客服服务器位于中国大陆。客服聊天和附件自提交之日起保存 15 天；账号和订单信息在提供服务所需期间及法律要求的期限内保存。本机记录随卸载 App 一并删除。",
                    "业务和客服接口使用 HTTPS/WSS 传输，我们对访问个人信息的人员和系统作出限制。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "五、您的权利",
                paragraphs = listOf(
                    "您可以在“我的—关于”撤回隐私授权。撤回后 App 停止联网服务并退出账号，再次使用联网服务时需要重新同意。",
                    "您可以在账号管理中注销账号，也可以通过“我的—关于”中的隐私联系邮箱申请查阅、更正、复制或删除个人信息。我们将在核验必要身份材料后 15 个工作日内答复。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "用户协议",
                        url = "user_agreement.html",
                    ),
                ),
            ),
            LegalSection(
                title = "六、政策更新",
                paragraphs = listOf(
                    "本政策更新后，App 会再次请您阅读并确认；在您同意新版本之前，联网服务不会开启。",
                ),
                links = emptyList(),
            ),
        ),
        metadata = documentMetadata(),
    )

    // Builds the user agreement.
    private fun terms(): LegalContent = LegalContent(
        title = "用户协议",
        body = "本协议是您与示例数码工作室之间关于使用照片视频恢复的约定。开始使用本 App 前请仔细阅读；使用本 App 即表示您同意本协议。",
        revision = LEGAL_REVISION,
        sections = listOf(
            LegalSection(
                title = "一、服务内容",
                paragraphs = listOf(
                    "本 App 在您授权的范围内扫描设备中的照片和视频，提供预览，并把您选择的内容保存到相册。能找到哪些内容取决于系统权限、存储状态和数据是否已被覆盖，我们不保证一定能找回特定文件。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "二、账号",
                paragraphs = listOf(
                    "您可以使用微信登录。请妥善保管您的账号；通过您的账号进行的操作视为您本人的操作。您可以在账号管理中退出或注销账号。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "三、使用规范",
                paragraphs = listOf(
                    "请只扫描和恢复您有权处理的内容，不得用于侵犯他人隐私、著作权或其他合法权益，不得破解、反编译或干扰本 App 的正常运行。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "四、付费服务",
                paragraphs = listOf(
                    "免费用户可以扫描、普通预览并使用免费导出额度。会员权益、价格、付款和售后规则见《会员服务协议》。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "会员服务协议",
                        url = "membership_agreement.html",
                    ),
                ),
            ),
            LegalSection(
                title = "五、责任限制",
                paragraphs = listOf(
                    "因系统限制、设备故障、第三方服务或不可抗力导致的服务中断或数据损失，我们在法律允许的范围内不承担责任。建议您在操作前自行备份重要数据。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "六、个人信息与联系我们",
                paragraphs = listOf(
                    "我们按《隐私政策》处理您的个人信息。对本协议有疑问，可通过 App 内客服或“我的—关于”中的隐私联系邮箱联系我们。",
                    "本协议更新后，App 会再次请您阅读并确认。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "隐私政策",
                        url = "privacy_policy.html",
                    ),
                ),
            ),
        ),
        metadata = documentMetadata(),
    )

    // Builds the list of personal information collected.
    private fun personal_information(): LegalContent = LegalContent(
        title = "个人信息收集清单",
        body = "本清单按功能列出本 App 收集的个人信息、使用目的和收集场景。只在本机处理、不上传的信息单独列出。",
        revision = LEGAL_REVISION,
        sections = listOf(
            LegalSection(
                title = "一、账号注册与登录",
                paragraphs = listOf(
                    "信息：设备业务标识（Android ID，不可用时为本机随机编号）、厂商、机型、系统版本、App 版本。目的：申请或恢复本机账号编号（userNo），关联订单和会员权益。场景：同意隐私政策后，App 进入前台时。",
                    "信息：微信授权结果、昵称、头像。目的：微信登录和展示账号资料。场景：您主动选择微信登录时。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "二、会员开通",
                paragraphs = listOf(
                    "信息：会员套餐、订单号、金额、支付渠道和支付结果。目的：完成支付、核验订单和管理会员权益。场景：您选择开通会员并付款时。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "三、客服与售后",
                paragraphs = listOf(
                    "信息：您发送的文字、图片、视频、语音和联系方式，客服安装标识、会话凭证、应用与设备信息、IP 和网络信息。目的：咨询、人工恢复和售后处理。场景：您主动进入客服或提交售后申请时。聊天和附件保存 15 天。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "四、本机扫描（不上传）",
                paragraphs = listOf(
                    "信息：您授权位置中的照片、视频及其文件名、大小、尺寸、时长和日期，以及已安装应用列表。目的：查找、预览和保存可恢复的内容，展示可扫描的应用。场景：您开始扫描或选择按应用扫描时。这些信息只在本机处理，不上传。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "隐私政策",
                        url = "privacy_policy.html",
                    ),
                    LegalDocumentLink(
                        label = "第三方 SDK 共享清单",
                        url = "sdk_sharing.html",
                    ),
                ),
            ),
        ),
        metadata = documentMetadata(),
    )

    // Builds the membership service agreement.
    private fun membership(): LegalContent = LegalContent(
        title = "会员服务协议",
        body = "本协议说明照片视频恢复会员服务的权益、价格、付款和售后规则。开通会员前请仔细阅读；确认付款即表示您同意本协议。",
        revision = LEGAL_REVISION,
        sections = listOf(
            LegalSection(
                title = "一、会员权益",
                paragraphs = listOf(
                    "有效会员可以无水印查看照片、完整预览视频，不限次数导出可读取的原文件，并可联系人工恢复协助。会员不会改变系统权限，也不会增加扫描结果。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "二、免费使用",
                paragraphs = listOf(
                    "未开通会员时可以免费扫描。照片和视频预览带水印，视频最多播放前 5 秒；导出受免费额度限制，额度用完后需要开通会员才能继续导出。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "三、套餐与付款",
                paragraphs = listOf(
                    "套餐分为包年和永久，价格、期限和收费方式以付款页面显示为准。付款通过微信支付或支付宝完成，开通前需要登录微信账号；付款信息不完整时不会发起支付。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "四、生效与找回",
                paragraphs = listOf(
                    "支付成功并核验后会员生效。更换设备或重新安装后，可使用原账号找回已购买的会员权益。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "五、退款与售后",
                paragraphs = listOf(
                    "会员是开通后即可使用的数字服务，因扫描结果不符合预期一般不予退款。重复扣款、支付成功但权益未生效等问题，可在“我的—售后”提交申请或联系客服，我们核实后处理。法律另有规定的从其规定。",
                ),
                links = emptyList(),
            ),
            LegalSection(
                title = "六、恢复结果",
                paragraphs = listOf(
                    "数据能否恢复取决于设备、系统和存储状态。会员权益和人工协助都不保证恢复成功。",
                ),
                links = listOf(
                    LegalDocumentLink(
                        label = "用户协议",
                        url = "user_agreement.html",
                    ),
                    LegalDocumentLink(
                        label = "隐私政策",
                        url = "privacy_policy.html",
                    ),
                ),
            ),
        ),
        metadata = documentMetadata(),
    )
}
