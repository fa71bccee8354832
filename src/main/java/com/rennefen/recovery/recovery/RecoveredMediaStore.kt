/*
 * Lists the newest published copy for each export target as media in pages of 60, and lets those
 * copies be read back or exported again. page() joins export history with media, then adds mirror
 * rows to media and recovered_assets, which target(), source() and lease() read later.
 * createExport() records each copy's uri, size and SHA-256 per batch, input() reads that record
 * back, and copy() streams a copy while checking it against the record. Tables are created when
 * first needed, so each method that queries one first calls ensureAssets() or ensureInputs().
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.CancellationSignal
import android.os.StatFs
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.database.sqlite.transaction
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.core.recovery.RecoveredPage
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

internal class RecoveredMediaStore(private val context: Context, private val library: LibraryDatabase) {
    // Newest published export row for each target.
    private val latest = "SELECT MAX(rowid) FROM export_items WHERE status='Published' AND target IS NOT NULL GROUP BY target"

    /**
     * Older tables may lack the modified column, so it is added here. If ALTER fails but the
     * column now exists, for example because another caller just added it, the failure is ignored;
     * otherwise it is rethrown.
     */
    private fun ensureAssets() {
        library.writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS recovered_assets(id TEXT PRIMARY KEY,uri TEXT NOT NULL UNIQUE,bytes INTEGER,sha TEXT,exported_at INTEGER NOT NULL,modified INTEGER)")
        if (!hasModified()) runCatching { library.writableDatabase.execSQL("ALTER TABLE recovered_assets ADD COLUMN modified INTEGER") }.onFailure { if (!hasModified()) throw it }
    }

    private fun hasModified() =
        library.readableDatabase.rawQuery("PRAGMA table_info(recovered_assets)", null).use { generateSequence { if (it.moveToNext()) it.getString(1) else null }.any { it == "modified" } }

    /**
     * The query asks for 61 rows so the extra row can show whether a later page exists without a
     * second query.
     */
    fun page(kind: MediaType?, offset: Int): RecoveredPage {
        require(offset >= 0)
        ensureAssets()
        // The kind filter and its argument are shared by the row query and the count query, so
        // both apply the same filter.
        val filter = kind?.let { " AND m.kind=?" }.orEmpty()
        val args = kind?.let { arrayOf(it.name) } ?: emptyArray()
        val rows = library.readableDatabase.rawQuery(
            "SELECT x.id,x.target,b.created,x.document,x.bytes,x.sha FROM export_items x JOIN exports b ON b.id=x.batch JOIN media m ON m.id=x.id WHERE x.rowid IN ($latest)$filter ORDER BY b.created DESC,x.rowid DESC LIMIT 61 OFFSET $offset",
            args,
        ).use { cursor ->
            generateSequence {
                // A document value of 0 marks the copy as in the gallery. Bytes stays null when
                // the export recorded no size.
                if (cursor.moveToNext()) Row(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3) == 0, if (cursor.isNull(4)) null else cursor.getLong(4), cursor.getString(5)) else null
            }.toList()
        }
        // Only the first 60 rows become items; the 61st only sets the more-pages flag.
        val originals = library.items(rows.take(60).map(Row::original)).associateBy(LibraryItem::id)
        val recovered = buildList {
            library.writableDatabase.transaction {
                rows.take(60).forEach { row ->
                    val original = originals[row.original] ?: return@forEach
                    // The id comes from the target uri, so repeated page() calls map to the same
                    // row. CONFLICT_IGNORE keeps the first inserted values rather than adding
                    // duplicates.
                    val id = stableId("published-asset", row.uri)
                    insertWithOnConflict("media", null, values("id" to id, "task" to "published-assets", "source" to "published", "name" to original.name, "parent" to id, "embedded" to false, "size" to row.bytes, "modified" to row.at, "format" to original.format, "width" to original.width, "height" to original.height, "preview" to "NotAttempted", "version" to (row.sha ?: row.uri), "structure" to original.structure, "kind" to original.kind.name, "duration" to original.durationMillis, "evidence" to original.videoEvidence, "codec" to original.codec, "seekable" to true, "date" to row.at, "date_source" to "Modified"), SQLiteDatabase.CONFLICT_IGNORE)
                    insertWithOnConflict("recovered_assets", null, values("id" to id, "uri" to row.uri, "bytes" to row.bytes, "sha" to row.sha, "exported_at" to row.at), SQLiteDatabase.CONFLICT_IGNORE)
                    add(RecoveredMedia(original.copy(id = id, source = "published", size = row.bytes, embedded = false, seekable = false, modified = row.at), row.at, 1L, row.inGallery))
                }
            }
        }
        // The total counts every latest published target matching the filter. The third value is
        // true only when the 61st row came back.
        return RecoveredPage(recovered, library.readableDatabase.rawQuery("SELECT COUNT(*) FROM export_items x JOIN media m ON m.id=x.id WHERE x.rowid IN ($latest)$filter", args).use { it.moveToFirst(); it.getLong(0) }, rows.size > 60)
    }

    /**
     * Throws IOException when page() has not yet registered this id.
     */
    fun target(id: String): Uri {
        ensureAssets()
        return library.readableDatabase.rawQuery("SELECT uri FROM recovered_assets WHERE id=?", arrayOf(id)).use {
            if (!it.moveToFirst()) throw IOException("已保存副本不存在")
            Uri.parse(it.getString(0))
        }
    }

    data class Source(val uri: Uri, val bytes: Long, val sha: String)
    /**
     * Bytes and sha can be null when page() stored them, and such copies cannot be leased or
     * exported again.
     */
    fun source(id: String): Source {
        ensureAssets()
        return library.readableDatabase.rawQuery("SELECT uri,bytes,sha FROM recovered_assets WHERE id=?", arrayOf(id)).use {
            if (!it.moveToFirst() || it.isNull(1) || it.isNull(2)) throw IOException("副本校验信息缺失，无法再次保存")
            Source(Uri.parse(it.getString(0)), it.getLong(1), it.getString(2))
        }
    }

    /**
     * The stored size must match the provider's size when the provider reports one. DATE_MODIFIED
     * is in seconds, so it is multiplied by 1000 to compare with the stored milliseconds.
     */
    @Throws(IOException::class)
    fun lease(id: String, signal: CancellationSignal): LocalResource.Lease {
        val source = source(id)
        val observed = context.contentResolver.query(source.uri, arrayOf(OpenableColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED), null, null, null, signal)?.use {
            if (!it.moveToFirst()) throw IOException("已保存副本不可用")
            (if (it.isNull(0)) null else it.getLong(0)) to (if (it.isNull(1)) null else it.getLong(1) * 1000L)
        } ?: throw IOException("已保存副本不可用")
        if (observed.first.let { it != null && it != source.bytes }) throw IOException("已保存副本已变化")
        // The first lease records the modified time it observes. Later leases require an exact
        // match, so a null observed time also fails once a value is stored.
        val recorded = library.readableDatabase.rawQuery("SELECT modified FROM recovered_assets WHERE id=?", arrayOf(id)).use { it.moveToFirst(); if (it.isNull(0)) null else it.getLong(0) }
        if (recorded != null && observed.second != recorded) throw IOException("已保存副本已变化")
        // The modified IS NULL condition stops a second lease from overwriting a time another
        // lease already recorded.
        if (recorded == null && observed.second != null) library.writableDatabase.update("recovered_assets", values("modified" to observed.second), "id=? AND modified IS NULL", arrayOf(id))
        val descriptor = context.contentResolver.openFileDescriptor(source.uri, "r", signal) ?: throw IOException("已保存副本无法读取")
        // A negative statSize means the size is unknown, so that check is skipped. The descriptor
        // is closed if anything fails; on success the Lease takes ownership of it.
        return try {
            if (descriptor.statSize >= 0L && descriptor.statSize != source.bytes) throw IOException("已保存副本已变化")
            LocalResource.Lease(descriptor, LocalResource.Version(source.bytes, observed.second, source.sha))
        } catch (failure: Exception) { descriptor.close(); throw failure }
    }

    private fun ensureInputs() = library.writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS recovered_export_sources(batch TEXT NOT NULL,id TEXT NOT NULL,uri TEXT NOT NULL,bytes INTEGER NOT NULL,sha TEXT NOT NULL,PRIMARY KEY(batch,id))")
    fun createExport(ids: List<String>, permit: ExportPermit? = null): String {
        require(ids.isNotEmpty()) { "请先选择要保存的内容" }
        // Duplicate ids are dropped. Sources are looked up before the transaction, so a copy with
        // no checksum fails before any row is written.
        val sources = ids.distinct().map { it to source(it) }
        ensureInputs()
        return library.writableDatabase.transaction {
            // insertOrThrow fails if the permit's batch id already exists.
            val batch = permit?.batchId ?: UUID.randomUUID().toString(); insertOrThrow("exports", null, values("id" to batch, "task" to "recovered-album", "state" to "Queued", "created" to System.currentTimeMillis()))
            sources.forEach { (id, source) ->
                execSQL("INSERT INTO export_items(batch,id,version,status) SELECT ?,id,version,'Queued' FROM media WHERE id=?", arrayOf(batch, id))
                insertOrThrow("recovered_export_sources", null, values("batch" to batch, "id" to id, "uri" to source.uri.toString(), "bytes" to source.bytes, "sha" to source.sha))
            }
            // The permit is checked after the rows are inserted. If the check throws, the
            // transaction ends without success and every row is rolled back.
            permit?.let { validateExportPermit(this, batch, it) }
            batch
        }
    }
    /**
     * Returns null when the batch did not include this id.
     */
    fun input(batch: String, id: String): Source? {
        ensureInputs()
        return library.readableDatabase.rawQuery("SELECT uri,bytes,sha FROM recovered_export_sources WHERE batch=? AND id=?", arrayOf(batch, id)).use { cursor -> if (cursor.moveToFirst()) Source(Uri.parse(cursor.getString(0)), cursor.getLong(1), cursor.getString(2)) else null }
    }

    /**
     * The copy may use only free space above 64 MiB. For example, 100 MiB free allows 36 MiB, and
     * anything under 64 MiB free allows 0.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun copy(source: Source, out: OutputStream, cancelled: () -> Unit): Pair<Long, String> {
        // Keeps 64 MiB of internal storage free.
        if (source.bytes > (StatFs(context.filesDir.path).availableBytes - 64L * 1024 * 1024).coerceAtLeast(0L)) throw IOException("空间不足，请清理后再试")
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        val buffer = ByteArray(64 * 1024)
        ((try { context.contentResolver.openInputStream(source.uri) } catch (e: Exception) { throw IOException("已保存副本已被移动、删除或无访问权限", e) }) ?: throw IOException("已保存副本无法读取")).use { input ->
            while (true) {
                // cancelled() runs before each read and must throw to stop the copy.
                cancelled()
                val count = input.read(buffer)
                if (count < 0) break
                // The check is written as a subtraction so the sum cannot overflow. For example,
                // with bytes=100, copied=80 and count=30, 80 > 70 throws before the extra bytes
                // are written.
                if (copied > source.bytes - count.toLong()) throw IOException("已保存副本已变化")
                out.write(buffer, 0, count); digest.update(buffer, 0, count); copied += count
            }
        }
        // The digest is written as lowercase hex, two characters per byte.
        val sha = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        // Bytes already written to out stay there, so the exception is the only sign that the copy
        // must be thrown away.
        if (copied != source.bytes || sha != source.sha) throw IOException("已保存副本已变化，未发布新副本")
        return copied to sha
    }

    /**
     * original is the export item's media id and uri is its published target.
     */
    private data class Row(val original: String, val uri: String, val at: Long, val inGallery: Boolean, val bytes: Long?, val sha: String?)
}
