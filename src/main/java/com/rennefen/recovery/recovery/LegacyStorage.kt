/*
 * Decides whether direct file access to shared storage is allowed for the running API level, lists
 * the mounted storage roots, and checks that paths and open descriptors stay inside an accepted
 * root. `check` runs before every root lookup. `validateRoot` accepts a stored root only if it
 * matches one of `roots` or is an app path below one. Callers then use `file` before opening and
 * `descriptor` after opening, so a path swapped in between is also caught.
 */
package com.rennefen.recovery.recovery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.Os
import java.io.File
import java.io.IOException

object LegacyStorage {
    /**
     * This is the non-throwing form of `check`. On API 28 and below only the read permission
     * counts. On API 29 legacy storage must also be on.
     */
    fun granted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager() else context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy())

    fun check(context: Context) {
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) throw SecurityException("All-files access required")
        } else {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) throw SecurityException("Storage permission required")
            // Only API 29 can fall into this case, because 30 and above take the other branch.
            if (Build.VERSION.SDK_INT == 29 && !Environment.isExternalStorageLegacy()) throw SecurityException("Actual API29 legacy state is false; use SAF")
        }
    }

    fun root(context: Context): File { check(context); return Environment.getExternalStorageDirectory().canonicalFile }

    fun roots(context: Context): List<File> {
        check(context)
        val manager = context.getSystemService(StorageManager::class.java)!!
        // Below API 30, each app-specific directory is cut at "/Android/data/" to get its volume
        // root. For example, /storage/AB12-34CD/Android/data/pkg/files becomes /storage/AB12-34CD.
        // Paths that lack that segment give an empty string and are dropped.
        val values = manager.storageVolumes
            .filter { it.state == Environment.MEDIA_MOUNTED || it.state == Environment.MEDIA_MOUNTED_READ_ONLY }
            .let { volumes -> if (Build.VERSION.SDK_INT >= 30) volumes.mapNotNull { it.directory } else context.getExternalFilesDirs(null).filterNotNull().mapNotNull { it.path.substringBefore("/Android/data/", "").takeIf(String::isNotEmpty)?.let(::File) } }
        // The primary root comes first. After the paths are made canonical, `distinctBy` keeps the
        // first copy of each, and paths that are not directories are removed.
        val base = listOf(root(context)) + values
        return base.map { it.canonicalFile }
            .distinctBy(File::getPath)
            .filter(File::isDirectory)
    }

    fun validateRoot(context: Context, path: String): String {
        val roots = roots(context)
        if (roots.any { it.path == path }) return path
        for (root in roots) {
            // A path below a root is accepted only if the rest of it passes `exactAppPath` and it
            // is already canonical. Otherwise `require` throws IllegalArgumentException.
            if (path.startsWith("${root.path}/") && AppDirectoryCompatibility.exactAppPath(path.removePrefix("${root.path}/"))) {
                require(File(path).canonicalPath == path)
                return path
            }
        }
        throw IllegalArgumentException("Invalid application storage root")
    }

    fun restrictedChild(root: String, path: String): Boolean = Build.VERSION.SDK_INT >= 30 && (path == "$root/Android/data" || path == "$root/Android/obb")

    /**
     * The trailing slash stops /storage/emulated/0 from matching /storage/emulated/01.
     */
    fun inside(root: String, path: String): Boolean =
        path == root || path.startsWith("$root/")

    @Throws(IOException::class)
    fun file(root: String, path: String): File {
        val value = File(path)
        // If the canonical path differs from the absolute path, the path went through a symbolic
        // link or a ".." segment.
        if (!inside(root, value.absolutePath) || value.canonicalPath != value.absolutePath) throw IOException("Symbolic/escaped path")
        return value
    }

    @Throws(ErrnoException::class, IOException::class)
    fun descriptor(root: String, fd: Int) {
        // The kernel's link for the open fd shows the file that was actually opened. A "
        // (deleted)" suffix, or a target outside every scope root, is rejected.
        val actual = Os.readlink("/proc/self/fd/$fd")
        if (actual.endsWith(" (deleted)") || AppDirectoryCompatibility.fileScopeRoots(File(root).canonicalPath).none { inside(it, File(actual).canonicalPath) }) throw IOException("Opened descriptor left source scope")
    }
}
