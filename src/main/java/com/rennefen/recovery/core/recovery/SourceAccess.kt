/*
 * Ranks app-source access strategies and tries them in order until one yields a usable source.
 * planAppAccess splits the available strategies into a regular list and an overflow list.
 * attemptAppAccess walks a list from a start index, reports progress, calls choose for each
 * available entry, and returns a nextIndex so a caller can continue after a stop.
 */
package com.rennefen.recovery.core.recovery

enum class SourceAccess {
    NeedsPermission,
    EnumerationVerified,
    Unverified,
    Restricted,
    Unavailable,
}

internal fun planAppAccess(
    strategies: List<AppSourceStrategy>,
): AppAccessPlan {
    // Duplicate ids keep only their first strategy, so an id appears at most once across both
    // lists.
    val available = strategies.filter(AppSourceStrategy::available).distinctBy(AppSourceStrategy::id)
    val nonInteractive = available.filterNot(AppSourceStrategy::interactive)
    val interactive = available.filter(AppSourceStrategy::interactive)
    // At most two recommended interactive strategies follow the non-interactive ones in regular;
    // with three recommended, two go to regular and one to more.
    val recommendedInteractive = interactive.filter(AppSourceStrategy::recommended).take(2)
    val recommendedIds = recommendedInteractive.map(AppSourceStrategy::id).toSet()
    return AppAccessPlan(
        regular = nonInteractive + recommendedInteractive,
        more = interactive.filterNot { strategy -> strategy.id in recommendedIds },
    )
}

internal suspend fun attemptAppAccess(
    strategies: List<AppSourceStrategy>,
    startIndex: Int = 0,
    onProgress: (AppAccessProgress) -> Unit = {},
    pauseAfterManualFailure: Boolean = false,
    choose: suspend (AppSourceStrategy) -> SourceChoice,
): AppAccessAttemptResult {
    var lastResult = SourceChoice(
        state = SourceChoiceState.Unavailable,
        message = "所有访问方式均未取得可读目录",
    )
    for (index in startIndex until strategies.size) {
        val strategy = strategies[index]
        if (!strategy.available) continue
        // Index is one-based; authorizationIndex counts available interactive strategies up to and
        // including this one, so the second such strategy shows 2 of authorizationCount.
        onProgress(
            AppAccessProgress(
                index = index + 1,
                total = strategies.size,
                label = strategy.label,
                authorizationIndex = strategies.take(index + 1).count { item ->
                    item.available && item.interactive
                },
                authorizationCount = strategies.count { item -> item.available && item.interactive },
                interactive = strategy.interactive,
            ),
        )
        val choice = choose(strategy)
        lastResult = choice
        val ready = choice.state in listOf(SourceChoiceState.Ready, SourceChoiceState.Empty)
        if (ready && choice.source != null) {
            return AppAccessAttemptResult(
                choice = choice,
                nextIndex = index + 1,
                exhausted = false,
            )
        }
        val explicitCancelOrWrongFolder = choice.state in listOf(
            SourceChoiceState.Cancelled,
            SourceChoiceState.WrongFolder,
        )
        if (explicitCancelOrWrongFolder) {
            return AppAccessAttemptResult(
                choice = choice,
                nextIndex = index + 1,
                exhausted = false,
            )
        }
        // With pauseAfterManualFailure, an interactive failure other than Unavailable or NotFound
        // stops the walk; non-interactive failures never stop it here.
        if (
            pauseAfterManualFailure &&
            strategy.interactive &&
            choice.state !in listOf(SourceChoiceState.Unavailable, SourceChoiceState.NotFound)
        ) {
            return AppAccessAttemptResult(
                choice = choice,
                nextIndex = index + 1,
                exhausted = false,
            )
        }
    }
    // Reached only after all remaining indexes are tried; choice is the last attempt's result, or
    // the default Unavailable one if no strategy was available.
    return AppAccessAttemptResult(
        choice = lastResult,
        nextIndex = strategies.size,
        exhausted = true,
    )
}

/**
 * Maps three short app keys to package names; any other string is returned unchanged.
 */
internal fun String.recoveryPackageName(): String = when (this) {
    "qq" -> "com.tencent.mobileqq"
    "wechat" -> "com.tencent.mm"
    "douyin" -> "com.ss.android.ugc.aweme"
    else -> this
}
