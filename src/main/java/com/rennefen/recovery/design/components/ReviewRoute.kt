/*
 * Maps a short screen key to a fixed AppRoute destination. Unknown keys give null. Some keys also
 * carry fixed arguments, so each key always opens the same screen in the same state.
 */
package com.rennefen.recovery.design.components

import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.support.LegalType

/**
 * Matching is exact and case-sensitive. For example, "guide-album" gives
 * RecoveryGuide(RecoveryScene.Album), while "Home" or an empty string gives null, so callers must
 * handle null. Some arguments are fixed: appAccess always uses appId "wechat", checkout always
 * uses the Annual plan with the My origin, and request-documents always uses item "Documents". The
 * three tool keys choose between LocalMediaTool variants, and privacy and terms share the Legal
 * route with different LegalType values.
 */
fun reviewRouteForCase(screen: String): AppRoute? =
    when (screen) {
        "home" -> AppRoute.Home
        "services" -> AppRoute.Services
        "plans" -> AppRoute.RecoveryPlans
        "appAccess" -> AppRoute.AppAccess(appId = "wechat")
        "scenes" -> AppRoute.RecoveryScenes
        "guide-wechat" -> AppRoute.RecoveryGuide(RecoveryScene.Wechat)
        "guide-album" -> AppRoute.RecoveryGuide(RecoveryScene.Album)
        "previewRules" -> AppRoute.PreviewRules
        "request-documents" -> AppRoute.ManualRequest(item = "Documents")
        "request-summary" -> AppRoute.RequestSummary
        "records" -> AppRoute.RecoveryHistory
        "checkout" -> AppRoute.MemberCheckout(MemberPlan.Annual, MemberOrigin.My)
        "orders" -> AppRoute.MemberOrders
        "restore" -> AppRoute.MemberRestore
        "membership" -> AppRoute.Membership()
        "my" -> AppRoute.My
        "apps" -> AppRoute.AppSources
        "directory" -> AppRoute.DirectoryGuide
        "tool-photo" -> AppRoute.LocalTool(LocalMediaTool.PhotoConvert)
        "tool-video" -> AppRoute.LocalTool(LocalMediaTool.VideoFrame)
        "tool-compress" -> AppRoute.LocalTool(LocalMediaTool.PhotoCompress)
        "privacy" -> AppRoute.Legal(LegalType.Privacy)
        "terms" -> AppRoute.Legal(LegalType.Terms)
        "memberTerms" -> AppRoute.MemberTerms
        "help" -> AppRoute.Help
        "feedback" -> AppRoute.Feedback
        "support" -> AppRoute.CustomerSupport
        "appearance" -> AppRoute.AppearanceSettings
        "about" -> AppRoute.About
        "company" -> AppRoute.Company
        "cases" -> AppRoute.RecoveryExamples
        "phone" -> AppRoute.PhoneScope
        "login" -> AppRoute.Login
        else -> null
    }
