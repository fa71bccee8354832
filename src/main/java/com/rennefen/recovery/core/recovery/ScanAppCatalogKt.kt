/*
 * Builds the lists of candidate apps to scan. queryScanApps runs the full-list query and the
 * per-package queries; a failed query yields nothing, but cancellation still propagates. The
 * results are then merged by key. manualScanAppChoices offers default apps that are not installed
 * and match a search, and may add a typed package name.
 */
@file:JvmName("ScanAppCatalogKt")

package com.rennefen.recovery.core.recovery

import java.util.concurrent.CancellationException

/** 扫描候选应用查询的包名。 */
val scanAppQueryPackages: List<String> = listOf(
    "com.tencent.mm",
    "com.tencent.mobileqq",
    "com.ss.android.ugc.aweme",
)

/** 默认候选应用。 */
val manualScanApps: List<InstalledScanApp> = listOf(
    "com.tencent.mm" to "微信",
    "com.tencent.mobileqq" to "QQ",
    "com.ss.android.ugc.aweme" to "抖音",
).map { (packageName, label) -> InstalledScanApp(packageName, label, AppDirectoryAccess.NeedsAuthorization) }

/** 单次查询失败时返回 null，不中断其它查询；取消照常抛出。 */
private fun <T> queryScanAppsAttempt(query: () -> List<T>): List<T>? = try {
    query()
} catch (cancellation: CancellationException) {
    // Rethrown before the generic catch, so coroutine cancellation is never turned into a null
    // result.
    throw cancellation
} catch (_: Exception) {
    null
}

/**
 * 把全部应用列表查询结果与逐包查询结果合并为统一候选：
 * 同一 key 只呈现一次，保留最先出现的条目。
 * 全部应用列表查询失败或为空时，结果标记为 listReadUnavailable。
 */
fun <T> queryScanApps(
    all: () -> List<T>,
    scoped: List<() -> List<T>>,
    key: (T) -> String,
): ScanAppQuery<T> {
    val allResult = queryScanAppsAttempt(all)
    val allInstalled = allResult ?: emptyList()
    val scopedInstalled = scoped.flatMap { query -> queryScanAppsAttempt(query) ?: emptyList() }
    // Full-list entries come first, so on a duplicate key the full-list entry wins over a scoped
    // one.
    val merged = (allInstalled + scopedInstalled).distinctBy(key)
    // If all throws and the scoped queries return two apps, both are kept and the flag is still
    // true.
    return ScanAppQuery(merged, allResult == null || allResult.isEmpty())
}

/**
 * 手动扫描候选应用：排除已安装列表中的包，筛选同时匹配中文名与包名；
 * 输入为合法包名且尚未列出时，追加为候选。
 */
fun manualScanAppChoices(installed: List<InstalledScanApp>, search: String): List<InstalledScanApp> {
    val exact = installed.mapTo(HashSet(), InstalledScanApp::packageName)
    val query = search.trim()
    // A blank search matches every default app that is not installed, because contains("") is
    // true.
    val matches = manualScanApps.filter {
        it.packageName !in exact &&
            (it.label.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true))
    }
    if (query in exact || matches.any { it.packageName == query }) return matches
    // Needs at least one dot: "a.b" is appended, but "abc" and "1a.b" are not.
    return if (query.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))) {
        matches + InstalledScanApp(query, query, AppDirectoryAccess.NeedsAuthorization)
    } else matches
}

/** 上次拒绝后需间隔 48 小时才能再次请求应用列表访问。 */
fun mayRequestAppListAccess(lastDeniedMillis: Long, nowMillis: Long): Boolean =
    lastDeniedMillis <= 0 || (nowMillis >= lastDeniedMillis && nowMillis - lastDeniedMillis >= 48 * 60 * 60_000)
