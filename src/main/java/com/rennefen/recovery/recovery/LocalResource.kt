/*
 * Opens a read-only descriptor for a scanned item id, together with a `Version` used to tell
 * whether the source has changed. `open` picks the route by where the item came from. With no
 * native record it goes to `RecoveredMediaStore`. A "file" tree uses the `LegacyStorage` checks. A
 * MediaStore source uses `MediaStoreAccess`. Anything else is treated as a SAF tree document. The
 * caller owns the returned `Lease` and must close it.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileNotFoundException

class LocalResource(private val context: Context, private val db: ScanDatabase) {
    /**
     * Closing the lease closes its descriptor.
     */
    data class Lease(val fd: ParcelFileDescriptor, val version: Version) : java.io.Closeable {
        override fun close() = fd.close()
    }

    data class Version(
        val size: Long?,
        val modified: Long?,
        val fingerprint: String? = null,
        private val legacyFileKey: String? = null
    ) {
        /**
         * The fingerprint is used when present. Otherwise the key is "size:modified" with "?" for
         * unknown parts, so size 2048 with no time gives "2048:?".
         */
        val key: String
            get() = fingerprint ?: "${size ?: "?"}:${modified ?: "?"}"
        /**
         * The legacy key is accepted only for versions without a fingerprint.
         */
        fun matches(expected: String): Boolean =
            key == expected || (fingerprint == null && legacyFileKey == expected)

        companion object {
            // For example, size 500 and 1700 seconds give modified 1700000 ms. A preciseMillis of
            // 1700123 gives the legacy key "500:1700123". Zero or negative times become null.
            fun file(size: Long, modifiedSeconds: Long, preciseMillis: Long?): Version {
                val modified = modifiedSeconds.takeIf { it > 0 }?.times(1000L)
                val legacyKey = preciseMillis?.takeIf { it > 0 }?.let { "$size:$it" }
                return Version(size, modified, legacyFileKey = legacyKey)
            }
        }
    }

    fun open(id: String, signal: CancellationSignal = CancellationSignal()): Lease {
        val native = db.nativeResource(id)
        if (native == null) {
            val library = LibraryDatabase.shared(context)
            return RecoveredMediaStore(context, library).lease(id, signal)
        }
        // `tree` is the root Uri. `uri` is a file path for file trees and a document id for SAF
        // trees.
        val (tree, uri) = native
        if (tree.scheme == "file") {
            LegacyStorage.check(context)
            val path = tree.path ?: throw FileNotFoundException()
            val scope = LegacyStorage.validateRoot(context, path)
            val fd = ParcelFileDescriptor.open(LegacyStorage.file(scope, uri), ParcelFileDescriptor.MODE_READ_ONLY)
            try {
                // The scope is checked again after opening, so a path replaced between the check
                // and the open is still rejected.
                LegacyStorage.descriptor(scope, fd.fd)
                val stat = Os.fstat(fd.fileDescriptor)
                if (!OsConstants.S_ISREG(stat.st_mode)) error("来源不是普通文件")
                val seconds = stat.st_mtime
                // `lastModified` on the /proc fd link follows it to the opened file, which gives
                // millisecond precision. A value of 0 becomes null.
                val millis = File("/proc/self/fd/${fd.fd}").lastModified().takeIf { it > 0 }
                return Lease(fd, Version.file(stat.st_size, seconds, millis))
            } catch (exception: Exception) {
                fd.close()
                throw exception
            }
        }
        if (MediaStoreAccess.isSource(tree)) {
            val target = Uri.parse(uri)
            // The version is read before the descriptor is opened.
            val version = MediaStoreAccess.version(context, tree, target, signal)
            return Lease(context.contentResolver.openFileDescriptor(target, "r", signal) ?: throw FileNotFoundException(), version)
        }
        // The fixture authority is honoured only in debuggable builds, and it skips the
        // persisted-grant check.
        val fixture = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            tree.authority == "${context.packageName}.p1fixture"
        SafScope.identity(tree, fixture)
        if (!fixture && !SafScope.hasPersistedRead(context, tree)) throw SecurityException("请选择原目录重新授权")
        val target = DocumentsContract.buildDocumentUriUsingTree(tree, uri)
        // A null cursor, an empty result or missing id or MIME columns all end in
        // FileNotFoundException.
        val version = context.contentResolver.query(target, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null, signal)?.use { cursor ->
            if (!cursor.moveToFirst()) throw FileNotFoundException()
            val idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            val sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
            val modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            // The row must report the requested document id and must not be a directory.
            if (idIndex < 0 || mimeIndex < 0 || cursor.getString(idIndex) != uri || cursor.getString(mimeIndex) == DocumentsContract.Document.MIME_TYPE_DIR) throw FileNotFoundException()
            // A missing or null size or time, a negative size, or a time that is zero or less
            // becomes null.
            Version(sizeIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)?.takeIf { it >= 0 }, modifiedIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)?.takeIf { it > 0 })
        } ?: throw FileNotFoundException()
        return Lease(context.contentResolver.openFileDescriptor(target, "r", signal) ?: throw FileNotFoundException(), version)
    }

    /**
     * Opens and closes a full lease just to read its version, so it fails in the same ways `open`
     * does.
     */
    fun version(id: String, signal: CancellationSignal = CancellationSignal()): Version = open(id, signal).use { it.version }
}
