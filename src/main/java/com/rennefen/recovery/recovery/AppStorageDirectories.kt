package com.rennefen.recovery.recovery

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

/** The shared-storage volumes and the per-application directories on them. */
internal object AppStorageDirectories {
    enum class State { Exists, Missing, Unknown }

    /** A mounted volume: "primary" or the volume's uuid, and its root directory. */
    data class Mount(val id: String, val root: File)

    /** One candidate directory of a package: kind is "data" or "media". */
    data class Target(val kind: String, val state: State, val directory: File, val documentId: String)

    fun mounts(context: Context): List<Mount> {
        val manager = context.getSystemService(StorageManager::class.java) ?: return emptyList()
        return manager.storageVolumes
            .filter { it.state == Environment.MEDIA_MOUNTED || it.state == Environment.MEDIA_MOUNTED_READ_ONLY }
            .mapNotNull { volume ->
                val id = if (volume.isPrimary) "primary" else volume.uuid ?: return@mapNotNull null
                val root = when {
                    Build.VERSION.SDK_INT >= 30 -> volume.directory
                    volume.isPrimary -> Environment.getExternalStorageDirectory()
                    else -> context.getExternalFilesDirs(null).filterNotNull()
                        .map { File(it.path.substringBefore("/Android/data/")) }
                        .firstOrNull { it.name == id }
                } ?: return@mapNotNull null
                Mount(id, root)
            }
            .distinctBy { it.id }
    }

    fun targets(packageName: String, mounts: List<Mount>): List<Target> = mounts.flatMap { mount ->
        listOf("data", "media").map { kind ->
            val directory = File(mount.root, "Android/$kind/$packageName")
            // Without a readable parent the directory's absence proves nothing.
            val state = when {
                directory.isDirectory -> State.Exists
                File(mount.root, "Android/$kind").canRead() -> State.Missing
                else -> State.Unknown
            }
            Target(kind, state, directory, "${mount.id}:Android/$kind/$packageName")
        }
    }

    /** Existing directories first, then the primary volume, keeping the given order otherwise. */
    fun preferred(targets: List<Target>): List<Target> =
        targets.sortedWith(compareBy<Target> { it.state != State.Exists }.thenBy { !it.documentId.startsWith("primary:") })

    fun readable(directory: File): Boolean = directory.isDirectory && directory.canRead() && directory.list() != null
}
