/*
 * Streams a media item's bytes out of its parent source file, either the whole file or a byte
 * range stored in the scan database, hashing them with SHA-256 and rejecting the read if the
 * source changed. record resolves an id to parent, version, offset, length and expected digest.
 * copy does the streaming and the checks. export wraps copy with a free-space budget and, in
 * debuggable builds, a fault-injecting stream. materialize caches a verified range as a file and
 * trims the cache by size.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.os.ParcelFileDescriptor
import android.os.StatFs
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

class MediaBytes(private val context: Context, private val scan: ScanDatabase, private val library: LibraryDatabase) {
    /**
     * digest is non-null only for embedded ranges; a null length means the whole-file size is
     * unknown.
     */
    data class Record(val parent: String, val version: String, val offset: Long, val length: Long?, val digest: String?)
    fun record(id: String): Record = library.readableDatabase.rawQuery("SELECT parent,version,embedded,size FROM media WHERE id=?", arrayOf(id)).use { c ->
        if (!c.moveToFirst()) throw FileNotFoundException(); val p = c.getString(0); val v = c.getString(1)
        /**
         * Non-embedded items span the whole parent from offset 0, using the size column as the
         * length (possibly null) and no digest.
         */
        if (c.getInt(2) == 0) return Record(p, v, 0, if (c.isNull(3)) null else c.getLong(3), null)
        scan.readableDatabase.rawQuery("SELECT version,offset,length,sha256 FROM derived WHERE id=? AND parent=?", arrayOf(id, p)).use { d ->
            if (!d.moveToFirst() || d.getString(0) != v) throw IOException("提取区间已失效")
            Record(p, v, d.getLong(1), d.getLong(2), d.getString(3))
        }
    }
    fun copy(
        id: String,
        out: OutputStream,
        max: Long = Long.MAX_VALUE,
        cancelled: () -> Unit = {},
        limitMessage: String = "超过预览读取预算，可保存原文件",
    ): Pair<Long, String> {
        // Returns the number of bytes written and their lowercase hex SHA-256. cancelled runs
        // before every read, so it aborts by throwing.
        val r = record(id); val src = LocalResource(context, scan); val digest = MessageDigest.getInstance("SHA-256"); var copied = 0L
        src.open(r.parent).use { opened ->
            if (!opened.version.matches(r.version)) throw IOException("源文件已变化，请重新查找")
            // Only whole files of known length are checked here; a negative statSize means the
            // size is unknown, so the check is skipped.
            if (r.digest == null && r.length != null && opened.fd.statSize >= 0 && opened.fd.statSize != r.length) throw IOException("源文件长度与元数据不一致，请重新查找")
            // Reading through a dup keeps opened.fd open after this stream closes. The dup shares
            // the file offset, so an lseek on the original also positions this stream.
            ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(opened.fd.fileDescriptor)).use { input ->
                var pending = r.offset
                val buffer = ByteArray(65_536)
                // Seek directly when possible; otherwise skip the offset by reading.
                if (pending > 0) try { Os.lseek(opened.fd.fileDescriptor, pending, OsConstants.SEEK_SET); pending = 0 } catch (_: ErrnoException) {}
                // Fallback that discards bytes by reading: an offset of 100000 takes reads of
                // 65536 and 34464.
                while (pending > 0) { cancelled(); val read = input.read(buffer, 0, minOf(pending, buffer.size.toLong()).toInt()); if (read < 0) throw EOFException(); pending -= read }
                var remaining = r.length
                while (remaining == null || remaining > 0) {
                    // A null remaining reads until EOF; a known length caps each read at what is
                    // left, and EOF before that is an error.
                    cancelled(); val read = input.read(buffer, 0, minOf(remaining ?: buffer.size.toLong(), buffer.size.toLong()).toInt()); if (read < 0) { if (remaining != null && remaining > 0) throw EOFException(); break }
                    val bytes = read.toLong()
                    // The budget test is written as a subtraction so it cannot overflow when max
                    // is Long.MAX_VALUE; earlier chunks are already in out when this throws.
                    if (copied > max - bytes) throw IOException(limitMessage)
                    out.write(buffer, 0, read); digest.update(buffer, 0, read); if (remaining != null) remaining -= bytes; copied += bytes
                }
                // When statSize is unknown, reading one extra byte detects a source longer than
                // its declared length.
                if (r.digest == null && r.length != null && opened.fd.statSize < 0) { cancelled(); if (input.read() != -1) throw IOException("来源声明的长度小于实际原文件，未保存截断副本") }
            }
            // The version is checked again after reading to catch changes made during the copy.
            if (!src.version(r.parent).matches(r.version)) throw IOException("源文件读取期间变化")
        }
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        // The digest is compared only after every byte is written, so out may already hold the
        // mismatched data.
        if (r.digest != null && r.digest != sha) throw IOException("提取区间摘要已变化")
        return copied to sha
    }
    fun export(id: String, out: OutputStream, cancelled: () -> Unit, checkPrimarySpace: Boolean = true): Pair<Long, String> {
        val record = record(id)
        val reserve = 64L * 1024 * 1024
        // Budget is free space minus a 64 MiB reserve, floored at 0. For example, 300 MiB free
        // gives a budget of 236 MiB, which also caps an unknown length below the 512 MiB limit.
        val budget = (StatFs(context.filesDir.path).availableBytes - reserve).coerceAtLeast(0)
        if (checkPrimarySpace && record.length != null && record.length > budget) throw IOException("目标空间不足，需保留${reserve / 1048576}MiB应用运行余量")
        val bytes = record.length ?: if (checkPrimarySpace) minOf(512L * 1024 * 1024, budget) else 512L * 1024 * 1024
        val debuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Debug builds can inject write failures and delays through the "p6-faults" preferences.
        val limit = if (debuggable) context.getSharedPreferences("p6-faults", Context.MODE_PRIVATE).getLong("writeAfter", -1) else -1L
        val delayMs = if (debuggable) context.getSharedPreferences("p6-faults", Context.MODE_PRIVATE).getInt("writeDelayMillis", 0).coerceIn(0, 50) else 0
        // The wrapper is only used when a fault is configured.
        val sink = if (limit >= 0 || delayMs != 0) object : FilterOutputStream(out) {
            var written = 0L
            // Single-byte writes go through the array path so they count toward the limit.
            override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                if (delayMs > 0) Thread.sleep(delayMs.toLong())
                // For example, limit 100, written 90 and len 50 write 10 bytes, then throw.
                val allowed = if (limit < 0) len else minOf(len.toLong(), (limit - written).coerceAtLeast(0)).toInt()
                if (allowed > 0) { out.write(b, off, allowed); written += allowed }
                if (allowed < len) throw IOException("合成目标写入失败（P6测试）")
            }
        } else out
        return copy(id, sink, bytes, cancelled, if (record.length == null) "原文件大小未知，超过本轮512MiB/可用空间复制预算" else "源文件超过已确认长度")
    }
    fun materialize(id: String): File {
        val r = record(id); check(r.digest != null) { "只有已验证的提取区间需要托管预览" }; val dir = File(context.cacheDir, "media-preview-input").apply { mkdirs() }
        val source = LocalResource(context, scan); if (!source.version(r.parent).matches(r.version)) throw IOException("来源已失效")
        val name = "${stableId(id, r.version, r.digest ?: "")}.bin"
        val output = File(dir, name)
        // An existing file is reused only if its length and SHA-256 both match the record.
        if (output.exists() && output.length() == r.length) {
            val digest = MessageDigest.getInstance("SHA-256"); output.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
            if (digest.digest().joinToString("") { "%02x".format(it) } == r.digest) return output
        }
        val temp = File(dir, "${output.name}.pending")
        try {
            // The copy goes to a .pending file capped at 64 MiB and is then renamed, so the final
            // name only appears when complete; any failure deletes the temp file and rethrows.
            temp.outputStream().use { copy(id, it, 64L * 1024 * 1024) }
            check(temp.renameTo(output))
            trim(dir, output, 256L * 1024 * 1024)
        } catch (error: Throwable) { temp.delete(); throw error }
        temp.delete(); return output
    }
    /**
     * Each pass reopens the directory, sums the sizes of its regular files and deletes the oldest
     * file other than keep. It stops once the total is within max, or when nothing was deleted.
     */
    internal fun trim(dir: File, keep: File, max: Long) {
        while (true) {
            val handle = NativeDirectory.open(dir.path.toByteArray())
            var total = 0L; var oldest: File? = null
            try {
                while (true) {
                    val raw = NativeDirectory.next(handle) ?: break
                    val file = File(dir, NativeDirectory.name(raw)); if (!file.isFile) continue
                    total += file.length()
                    if (file != keep && (oldest == null || file.lastModified() < oldest!!.lastModified())) oldest = file
                }
            } finally { NativeDirectory.close(handle) }
            if (total <= max || oldest?.delete() != true) break
        }
    }
}
