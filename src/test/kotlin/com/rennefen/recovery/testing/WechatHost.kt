/*
 * Fakes the WeChat app for Robolectric tests. install puts a com.tencent.mm package, with a
 * signature and open-SDK meta-data, into the shadow PackageManager of AndroidHost.app. nextRequest
 * pulls intents the app started off the shadow queue until one targets that package. reply builds
 * a response intent for one of the app's activities and runs it through a launch and close.
 * Because nextRequest consumes what it reads, each request can be fetched only once.
 */
package com.rennefen.recovery.testing

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import com.tencent.mm.opensdk.channel.a.b as WechatChecksum
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Shadows.shadowOf

/**
 * Plays the WeChat app: an installed com.tencent.mm package, the requests the app hands to it,
 * and the result intents WeChat sends back into the app's wxapi activities.
 */
object WechatHost {
    const val PACKAGE = "com.tencent.mm"
    /**
     * The same value is the installed OPEN_SDK_VERSION meta-data, the _mmessage_sdkVersion extra
     * of every reply and an input to its checksum, so the package and its replies report one
     * version.
     */
    private const val SDK_VERSION = 638067200

    /** Installs WeChat as a phone has it: its signing certificate and its open-SDK meta-data. */
    fun install() {
        val meta = Bundle().apply {
            putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
            putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", SDK_VERSION)
        }
        val info = PackageInfo().apply {
            packageName = PACKAGE
            // PackageInfo.signatures is deprecated on newer Android API levels in favour of
            // signingInfo, and only the older field is filled in here.
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(WECHAT_CERTIFICATE))
            // The meta-data is set on ApplicationInfo, where Android exposes package metaData,
            // rather than on PackageInfo.
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; metaData = meta }
        }
        shadowOf(AndroidHost.app.packageManager).installPackage(info)
    }

    /** The extras of the next request the app sent to WeChat, or null when none was sent. */
    fun nextRequest(): Bundle? {
        val app = shadowOf(AndroidHost.app)
        while (true) {
            // nextStartedActivity removes each intent it returns, so started activities aimed
            // elsewhere are lost for good, and implicit intents without a component are skipped
            // too. Example: with a queue of [an app screen, a WeChat intent], the first is
            // discarded and the second's extras are returned.
            val intent = app.nextStartedActivity ?: return null
            // A matching intent without extras also yields null, just as when no request was sent.
            if (intent.component?.packageName == PACKAGE) return intent.extras
        }
    }

    /** Delivers [resp] into [entry] the way WeChat's message channel does. */
    fun reply(entry: Class<out Activity>, resp: BaseResp) {
        // This string is sent as _mmessage_content and passed to WechatChecksum.a, together with
        // SDK_VERSION and PACKAGE, the values of the other two _mmessage_ extras.
        val content = "weixin://sendresp?appid=${AndroidHost.app.packageName}"
        // The response's own fields are copied in first and the _mmessage_ extras after, so on any
        // shared key the later put wins.
        val intent = Intent(AndroidHost.app, entry)
            .putExtras(Bundle().also(resp::toBundle))
            .putExtra("_mmessage_sdkVersion", SDK_VERSION)
            .putExtra("_mmessage_appPackage", PACKAGE)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_checksum", WechatChecksum.a(content, SDK_VERSION, PACKAGE))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_wxapi_command_type", resp.type)
        // launch drives the activity up to resumed, so its startup code has run on this intent
        // before close destroys it.
        ActivityScenario.launch<Activity>(intent).close()
    }

    /** WeChat's public signing certificate, as PackageManager reports it on a phone. */
    private const val WECHAT_CERTIFICATE =
        "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836311230" +
            "10060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e" +
            "7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63" +
            "656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504" +
            "03130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504" +
            "061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a" +
            "132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355" +
            "040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e746572" +
            "3110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b0" +
            "83fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e524" +
            "28a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f" +
            "7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c37" +
            "7109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df01" +
            "8acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd77" +
            "32a13fff7b891499"
}
