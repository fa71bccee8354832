/*
 * Collects the regular files under fixed subdirectories of one cache root, sums their sizes, and
 * deletes the files that are not recently changed, counting failures; each call rescans the tree.
 */
package com.rennefen.recovery.maintenance

import java.io.File

internal class OwnedCacheFiles(
    private val root: File,
    private val names: List<String>,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private fun files(): List<File> {
        val canonicalRoot = root.canonicalFile
        val result = mutableListOf<File>()
        names.forEach { name ->
            require(!name.contains('/') && !name.contains('\\') && name != ".." && name != ".")
            val target = File(canonicalRoot, name)
            // Skips links and anything that resolves outside the cache root.
            fun visit(file: File) {
                if (!file.exists() || file.canonicalPath != file.absolutePath ||
                    !file.canonicalPath.startsWith(canonicalRoot.path + File.separator)
                ) {
                    return
                }
                // An unreadable directory aborts the whole walk with IllegalStateException instead
                // of returning a partial list.
                if (file.isDirectory) (file.listFiles() ?: throw IllegalStateException("缓存目录暂时无法读取")).forEach(::visit)
                else if (file.isFile) result += file
            }
            visit(target)
        }
        return result
    }

    fun size(): Long = files().sumOf { it.length() }

    // Leaves in-progress files and files changed within the last minute; returns how many could not be deleted.
    fun clear(): Int {
        var failures = 0
        files().forEach { file ->
            if (file.name.endsWith(".pending") || file.name.endsWith(".tmp") || now() - file.lastModified() < 60_000L) return@forEach
            // A failed delete counts only if the file still exists afterward.
            if (!file.delete() && file.exists()) failures += 1
        }
        return failures
    }
}
