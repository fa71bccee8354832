/*
 * Picks the composable screen for each navigation route and passes along the shared container and
 * the navigate and back callbacks. Routes that carry data hand that value to their screen: an
 * item, id, media type, scene, origin or type. Several routes share one screen, which then gets
 * the whole route or a flag to choose its mode. Only some screens take the modifier.
 */
package com.rennefen.recovery.feature.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.feature.about.AboutScreen
import com.rennefen.recovery.feature.desktop.DesktopScreen
import com.rennefen.recovery.feature.discovery.AccessScreen
import com.rennefen.recovery.feature.discovery.DiscoveryScreen
import com.rennefen.recovery.feature.guide.GuideScreen
import com.rennefen.recovery.feature.history.HistoryDetailScreen
import com.rennefen.recovery.feature.history.HistoryScreen
import com.rennefen.recovery.feature.legal.LegalScreen
import com.rennefen.recovery.feature.membership.MemberAuxiliaryScreen
import com.rennefen.recovery.feature.membership.MemberCheckoutScreen
import com.rennefen.recovery.feature.membership.MemberSuccessScreen
import com.rennefen.recovery.feature.membership.MembershipScreen
import com.rennefen.recovery.feature.membership.PreviewRulesScreen
import com.rennefen.recovery.feature.my.AccountManagementScreen
import com.rennefen.recovery.feature.my.LoginScreen
import com.rennefen.recovery.feature.service.LocalMediaToolScreen
import com.rennefen.recovery.feature.service.ManualRequestScreen
import com.rennefen.recovery.feature.service.RecoveryGuidanceScreen
import com.rennefen.recovery.feature.service.RecoveryPlansScreen
import com.rennefen.recovery.feature.service.RecoveryExamplesScreen
import com.rennefen.recovery.feature.service.RecoveryScenesScreen
import com.rennefen.recovery.feature.service.RequestSummaryScreen
import com.rennefen.recovery.feature.service.ProductHelpScreen
import com.rennefen.recovery.feature.service.ServiceScreen
import com.rennefen.recovery.feature.service.CompanyScreen
import com.rennefen.recovery.feature.settings.AppearanceScreen

@Composable
fun SupportScreen(route:AppRoute,container:AppContainer,onNavigate:(AppRoute)->Unit,onBack:()->Unit,modifier:Modifier=Modifier){
    // Branches written with "is" match route subclasses that carry data. Bare names match single
    // route objects by equality.
    when(route){
        is AppRoute.ManualRequest->ManualRequestScreen(route.item,container,onNavigate,onBack)
        AppRoute.RequestSummary->RequestSummaryScreen(container,onNavigate,onBack)
        is AppRoute.LocalTool->LocalMediaToolScreen(route.tool,container,onBack)
        AppRoute.Login->LoginScreen(container,onNavigate,onBack)
        AppRoute.AccountManagement->AccountManagementScreen(container,onNavigate,onBack)
        is AppRoute.HistoryDetail->HistoryDetailScreen(route.id,container,onBack,modifier)
        is AppRoute.DiscoveryEntry->DiscoveryScreen(route.mediaType,container,onNavigate,onBack,modifier,route.taskId)
        AppRoute.Help->ProductHelpScreen(container,onNavigate,onBack)
        is AppRoute.Guide->if(container.platform.kind == com.rennefen.recovery.core.platform.PlatformKind.Ios) ProductHelpScreen(container,onNavigate,onBack) else GuideScreen(route,container,onNavigate,onBack,modifier)
        AppRoute.Services->ServiceScreen(container,onNavigate)
        AppRoute.RecoveryScenes->RecoveryScenesScreen(container,onNavigate,onBack)
        is AppRoute.RecoveryGuide->RecoveryGuidanceScreen(route.scene,container,onNavigate,onBack)
        AppRoute.RecoveryPlans->RecoveryPlansScreen(container,onNavigate,onBack)
        // Restricted assistance has no screen of its own. It reuses the scenes screen with
        // restricted set to true.
        AppRoute.RestrictedAssistance->RecoveryScenesScreen(container,onNavigate,onBack,restricted=true)
        AppRoute.RecoveryExamples->RecoveryExamplesScreen(onNavigate,onBack)
        AppRoute.Company->CompanyScreen(container,onNavigate,onBack)
        // All four of these routes open AccessScreen, which gets the route itself so it can tell
        // them apart.
        AppRoute.DirectoryGuide,AppRoute.AppSources,AppRoute.PhoneScope,is AppRoute.AppAccess->AccessScreen(route,container,onNavigate,onBack)
        is AppRoute.Membership->MembershipScreen(route.origin,container,onNavigate,onBack)
        is AppRoute.MemberSuccess->MemberSuccessScreen(route.origin,container,onNavigate,onBack)
        is AppRoute.MemberCheckout->MemberCheckoutScreen(route,container,onNavigate,onBack)
        AppRoute.PreviewRules->PreviewRulesScreen(onBack)
        // Restore and orders share one auxiliary screen, which branches on the route it is given.
        AppRoute.MemberRestore,AppRoute.MemberOrders->MemberAuxiliaryScreen(route,container,onNavigate,onBack)
        // Member terms always open the Membership legal type. The Legal route further down takes
        // its type from the route instead.
        AppRoute.MemberTerms->LegalScreen(com.rennefen.recovery.core.support.LegalType.Membership,container,onBack,modifier)
        // Both desktop routes use the same Ios fallback as guides: the product help screen on Ios
        // and DesktopScreen elsewhere.
        AppRoute.DesktopAssist,AppRoute.DesktopTool->if(container.platform.kind == com.rennefen.recovery.core.platform.PlatformKind.Ios) ProductHelpScreen(container,onNavigate,onBack) else DesktopScreen(route,container,onNavigate,onBack,modifier)
        AppRoute.CustomerSupport->CustomerSupportScreen(container,onNavigate,onBack,modifier)
        AppRoute.Feedback->FeedbackScreen(container,onBack,modifier)
        AppRoute.AfterSales->AfterSalesScreen(container,onBack,modifier)
        AppRoute.AppearanceSettings->AppearanceScreen(container,onBack,modifier)
        is AppRoute.Legal->LegalScreen(route.type,container,onBack,modifier)
        AppRoute.About->AboutScreen(container,onNavigate,onBack,modifier)
        // Recovery history and recent operations share HistoryScreen, which gets the route to pick
        // which list to show.
        AppRoute.RecoveryHistory,AppRoute.RecentOperations->HistoryScreen(route,container,onNavigate,onBack,modifier)
        // Home and My evaluate to Unit, so this function composes nothing for them.
        AppRoute.Home,AppRoute.My->Unit
    }
}
