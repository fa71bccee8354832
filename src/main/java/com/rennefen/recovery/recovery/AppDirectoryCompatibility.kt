package com.rennefen.recovery.recovery

/**
 * Rules for external-storage document ids ("volume:path") of per-application directories, shared
 * by SafScope, LegacyStorage, the installed-app catalog and access learning.
 */
internal object AppDirectoryCompatibility {
    /**
     * A way to open the system folder picker at an application's directory. Each one names the
     * directory kind under Android/ it points the picker at.
     */
    data class Locator(val id: String, val label: String, val kind: String) {
        /** Document id of the package's directory on the given volume. */
        fun documentId(volume: String, packageName: String) = "$volume:Android/$kind/$packageName"
    }

    val locators: List<Locator> = listOf(
        Locator("zw-data", "定位应用数据目录", "data"),
        Locator("zw-media", "定位应用媒体目录", "media"),
    )

    private val directoryKinds = setOf("data", "media", "obb")
    val packagePattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
    private val volumePattern = Regex("[A-Za-z0-9][A-Za-z0-9-]*")
    // Invisible characters are dropped so two ids that read the same compare the same.
    private val invisible = Regex("[\\u200B\\u200C\\u200D\\u2060\\uFEFF]")

    /** The id without invisible characters and without a trailing '/'. */
    fun canonicalId(id: String): String {
        val clean = id.replace(invisible, "")
        val volume = clean.substringBefore(':', "")
        if (clean.indexOf(':') < 0) return clean.trimEnd('/')
        return "$volume:" + clean.substringAfter(':').trimEnd('/')
    }

    /** A well-formed "volume:path" id with no empty, "." or ".." segments and no control characters. */
    fun validId(id: String): Boolean {
        if (id.indexOf(':') <= 0 || id.any { it < ' ' || it == '\\' }) return false
        val volume = id.substringBefore(':')
        val path = id.substringAfter(':')
        if (!volume.matches(volumePattern)) return false
        if (path.isEmpty()) return true
        return path.split('/').none { it.isEmpty() || it == "." || it == ".." }
    }

    /** True when [child] is [tree] itself or lies below it on the same volume. */
    fun covers(tree: String, child: String): Boolean {
        val parent = canonicalId(tree)
        val target = canonicalId(child)
        if (parent == target) return true
        val prefix = if (parent.endsWith(':')) parent else "$parent/"
        return target.startsWith(prefix)
    }

    /** True for exactly "Android/<data|media|obb>/<package>", relative to a volume root. */
    fun exactAppPath(path: String): Boolean {
        val parts = canonicalId(path).split('/')
        return parts.size == 3 && parts[0] == "Android" && parts[1] in directoryKinds && parts[2].matches(packagePattern)
    }

    /**
     * Real paths that belong to a file root: the root itself and, for emulated storage, the
     * backing /data/media path the kernel reports for open descriptors.
     */
    fun fileScopeRoots(root: String): List<String> {
        val match = Regex("/storage/emulated/([0-9]+)(/.*)?").matchEntire(root) ?: return listOf(root)
        val user = match.groupValues[1]
        val rest = match.groupValues[2]
        return listOf(root, "/data/media/$user$rest", "/mnt/user/$user/emulated/$user$rest")
    }
}
