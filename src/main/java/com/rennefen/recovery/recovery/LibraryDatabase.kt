/*
 * Keeps a SQLite index of recoverable media that is filled from a ScanDatabase and served to the
 * UI as filtered, ordered pages, user selections and export batches. sync reads change events past
 * a per-task cursor and passes each row to store, which inserts it or rewrites it when its version
 * changed, and then drops cached snapshot ids. page builds a clause with where, writes the ordered
 * matching ids into query_members under a snapshot id cached in currentSnapshots, and reads
 * windows of 60 by position. all relies on page having just cached the snapshot for the same key,
 * and freeze turns the current selection into a queued export batch. The public methods are
 * @Synchronized on the instance, and that lock also guards the in-memory snapshot map.
 */
package com.rennefen.recovery.recovery

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import android.util.Log
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaOrder
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.StructureStatus
import com.rennefen.recovery.core.recovery.VideoEvidence
import java.security.MessageDigest
import java.util.UUID

/**
 * The schema is at version 8; onCreate builds it in full for a new file, and onUpgrade brings
 * older files forward one step at a time.
 */
class LibraryDatabase(
    context: Context,
    name: String = "media-library.sqlite",
) : SQLiteOpenHelper(context, name, null, 8) {
    override fun onConfigure(db: SQLiteDatabase) {
        // Write-ahead logging lets reads go on while sync holds its long write transaction.
        db.enableWriteAheadLogging()
        // Foreign keys must be on so that deleting a snapshots row cascades to its query_members,
        // and so that selections and export_items can only point at existing media ids.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // seq only grows, so it serves as the consistency bound in where and page; the UNIQUE id
        // is what makes the insert in store fail for rows already indexed.
        db.execSQL("CREATE TABLE media(seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT UNIQUE,task TEXT,source TEXT,name TEXT,parent TEXT,embedded INTEGER,size INTEGER,modified INTEGER,format TEXT,width INTEGER,height INTEGER,preview TEXT NOT NULL DEFAULT 'NotAttempted',version TEXT NOT NULL,structure TEXT NOT NULL DEFAULT 'Unrecognized')")
        // Every media index leads with task because each query filters on m.task first.
        db.execSQL("CREATE INDEX media_embedded ON media(task,embedded,seq)")
        db.execSQL("CREATE INDEX media_date ON media(task,modified,seq)")
        db.execSQL("CREATE INDEX media_size ON media(task,size,seq)")
        db.execSQL("CREATE INDEX media_source ON media(task,source,format,seq)")
        snapshotTables(db)
        db.execSQL("CREATE TABLE sync_cursor(task TEXT PRIMARY KEY,seq INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE selections(id TEXT PRIMARY KEY REFERENCES media(id))")
        db.execSQL("CREATE TABLE exports(id TEXT PRIMARY KEY,task TEXT,state TEXT,created INTEGER,error TEXT)")
        db.execSQL("CREATE TABLE export_items(batch TEXT REFERENCES exports(id),id TEXT REFERENCES media(id),version TEXT,status TEXT,target TEXT,sha TEXT,bytes INTEGER,error TEXT,document INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(batch,id))")
        // videoColumns must run before dateColumns, since the backfill in dateColumns reads the
        // recorded column that videoColumns adds, and knownMediaIndex needs the date column.
        videoColumns(db)
        dateColumns(db)
        knownMediaIndex(db)
    }

    /**
     * The position column of query_members is AUTOINCREMENT and shared by all snapshots, so page
     * must subtract each snapshot's lowest position.
     */
    private fun snapshotTables(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS media_preview ON media(task,preview,seq)")
        db.execSQL("CREATE TABLE snapshots(id TEXT PRIMARY KEY,used INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE query_members(position INTEGER PRIMARY KEY AUTOINCREMENT,snapshot TEXT NOT NULL REFERENCES snapshots(id) ON DELETE CASCADE,id TEXT NOT NULL REFERENCES media(id),UNIQUE(snapshot,id))")
        db.execSQL("CREATE INDEX query_members_page ON query_members(snapshot,position)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only upgrades from 1 to 7 up to 8 are accepted; any other pair, downgrades included,
        // throws IllegalStateException before the schema is touched.
        check(oldVersion in 1..7 && newVersion == 8)
        // Each step adds only what its old version lacked, and they run in the same order as in
        // onCreate.
        if (oldVersion < 2) db.execSQL("ALTER TABLE export_items ADD COLUMN document INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) db.execSQL("ALTER TABLE media ADD COLUMN structure TEXT NOT NULL DEFAULT 'Unrecognized'")
        if (oldVersion < 4) db.execSQL("CREATE INDEX IF NOT EXISTS media_embedded ON media(task,embedded,seq)")
        if (oldVersion < 5) snapshotTables(db)
        if (oldVersion < 6) videoColumns(db)
        if (oldVersion < 7) dateColumns(db)
        // Every accepted upgrade starts below 8, so this index is always built here.
        knownMediaIndex(db)
    }

    private fun knownMediaIndex(db: SQLiteDatabase) {
        // This partial index covers only the recognized formats, which matches the format
        // exclusion that where adds by default.
        db.execSQL("CREATE INDEX media_known_date ON media(task,date,seq) WHERE format NOT IN ('Unknown','OtherContainer')")
    }

    private fun dateColumns(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE media ADD COLUMN date INTEGER")
        db.execSQL("ALTER TABLE media ADD COLUMN date_source TEXT NOT NULL DEFAULT 'Modified'")
        db.execSQL("ALTER TABLE media ADD COLUMN capture_raw TEXT")
        // Backfills existing rows. For example, recorded NULL and modified 5000 gives date 5000
        // with source 'Modified'; both NULL gives date NULL with source 'Unknown'.
        db.execSQL(
            "UPDATE media SET date=COALESCE(recorded,modified)," +
                "date_source=CASE WHEN recorded IS NOT NULL THEN 'ContainerUTC' " +
                "WHEN modified IS NOT NULL THEN 'Modified' ELSE 'Unknown' END",
        )
        // media_date is rebuilt on the new date column, which is what page sorts by.
        db.execSQL("DROP INDEX media_date")
        db.execSQL("CREATE INDEX media_date ON media(task,date,seq)")
        // Deleting every snapshot (members go with it through the cascade) forces orderings built
        // before date existed to be rebuilt.
        db.delete("snapshots", null, null)
    }

    private fun videoColumns(db: SQLiteDatabase) {
        // Rows that already exist take the defaults, so they become Photo, seekable 1 and playback
        // 'NotAttempted'.
        db.execSQL("ALTER TABLE media ADD COLUMN kind TEXT NOT NULL DEFAULT 'Photo'")
        db.execSQL("ALTER TABLE media ADD COLUMN duration INTEGER")
        db.execSQL("ALTER TABLE media ADD COLUMN evidence TEXT")
        db.execSQL("ALTER TABLE media ADD COLUMN codec TEXT")
        db.execSQL("ALTER TABLE media ADD COLUMN seekable INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE media ADD COLUMN playback TEXT NOT NULL DEFAULT 'NotAttempted'")
        db.execSQL("ALTER TABLE media ADD COLUMN recorded INTEGER")
    }

    /**
     * The key mixes the task, the filter's string form and the upper bound, so filters with equal
     * toString output share cached snapshots.
     */
    private fun key(task: String, f: MediaFilter, upper: Long) = stableId(task, f.toString(), upper.toString())

    @Synchronized
    fun sync(scan: ScanDatabase, task: String): Int {
        val db = writableDatabase
        // With no cursor row yet, the task starts from seq 0, which means every event.
        val after = db.rawQuery("SELECT seq FROM sync_cursor WHERE task=?", arrayOf(task)).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        var count = 0
        var upper = after
        val wallStarted = SystemClock.elapsedRealtime()
        // At most 512 events are taken in one call; upper becomes the seq of the last one, which
        // bounds this batch to the half-open range (after, upper].
        scan.readableDatabase.rawQuery(
            "SELECT seq FROM image_changes WHERE task=? AND seq>? ORDER BY seq LIMIT 512",
            arrayOf(task, after.toString()),
        ).use { cursor -> while (cursor.moveToNext()) { upper = cursor.getLong(0); count++ } }
        // When there are no new events, the method returns before any transaction is opened.
        if (count == 0) return 0
        db.beginTransaction()
        try {
            // The argument order matches the placeholders: the outer task=?, then task, after and
            // upper inside the syncEvents subquery.
            val bounds = arrayOf(task, task, after.toString(), upper.toString())
            scan.readableDatabase.rawQuery(
                "SELECT id,source,name,size,modified,video FROM entries WHERE task=? AND id IN (${syncEvents("video")}) " +
                    "AND inspection='Checked' AND issue IS NULL ORDER BY sequence",
                bounds,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with no video blob, or a blob that cannot be decoded, are skipped
                    // without being stored.
                    val blob = cursor.getString(5) ?: continue
                    val video = VideoRecord.decode(blob) ?: continue
                    if (!video.containerCandidate || video.evidence == VideoEvidence.NoVideo) continue
                    // The version is "size:modified" with "?" for a NULL part, so size 2048 with
                    // no modified time gives "2048:?"; store compares this string to decide
                    // whether to rewrite a row.
                    val version = "${if (cursor.isNull(3)) "?" else cursor.getLong(3)}:" +
                        "${if (cursor.isNull(4)) "?" else cursor.getLong(4)}"
                    // The sort date prefers the time recorded in the container and falls back to
                    // the entry's modified time.
                    val recorded = video.recordedEpochMillis ?: if (cursor.isNull(4)) null else cursor.getLong(4)
                    store(db, values(
                        "id" to cursor.getString(0),
                        "task" to task,
                        "source" to cursor.getString(1),
                        "name" to cursor.getString(2),
                        "parent" to cursor.getString(0),
                        "embedded" to false,
                        "size" to if (cursor.isNull(3)) null else cursor.getLong(3),
                        "modified" to if (cursor.isNull(4)) null else cursor.getLong(4),
                        "format" to video.format.name,
                        "structure" to video.structure.name,
                        "width" to video.width,
                        "height" to video.height,
                        "version" to version,
                        "kind" to "Video",
                        "duration" to video.durationMillis,
                        "evidence" to video.evidence.name,
                        "codec" to video.codec,
                        "seekable" to video.seekable,
                        "recorded" to video.recordedEpochMillis,
                        "date" to recorded,
                        "date_source" to when {
                            // date_source records which of the values at the line before the store
                            // call supplied date.
                            video.recordedEpochMillis != null -> "ContainerUTC"
                            cursor.isNull(4) -> "Unknown"
                            else -> "Modified"
                        },
                    ))
                }
            }
            // Only non-directory entries that were checked and have no issue become top-level
            // photo rows.
            scan.readableDatabase.rawQuery(
                "SELECT e.id,e.source,e.name,e.size,e.modified,e.image FROM entries e " +
                    "WHERE e.task=? AND e.is_dir=0 AND e.issue IS NULL AND e.inspection='Checked' " +
                    "AND e.id IN (${syncEvents("entry")}) ORDER BY e.sequence",
                bounds,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val blob = cursor.getString(5) ?: continue
                    val image = ImageRecord.decode(blob) ?: continue
                    // Images whose structure is Empty are left out of the library.
                    if (image.structure == StructureStatus.Empty) continue
                    val version = "${if (cursor.isNull(3)) "?" else cursor.getLong(3)}:" +
                        "${if (cursor.isNull(4)) "?" else cursor.getLong(4)}"
                    val recorded = image.recordedEpochMillis ?: if (cursor.isNull(4)) null else cursor.getLong(4)
                    store(db, values(
                        "id" to cursor.getString(0),
                        "task" to task,
                        "source" to cursor.getString(1),
                        "name" to cursor.getString(2),
                        "parent" to cursor.getString(0),
                        "embedded" to false,
                        "size" to if (cursor.isNull(3)) null else cursor.getLong(3),
                        "modified" to if (cursor.isNull(4)) null else cursor.getLong(4),
                        "format" to image.format.name,
                        "structure" to image.structure.name,
                        "width" to image.width,
                        "height" to image.height,
                        "version" to version,
                        "recorded" to image.recordedEpochMillis,
                        "capture_raw" to image.captureRaw,
                        "date" to recorded,
                        "date_source" to when {
                            // A recorded time gives 'CaptureOffset'; a raw capture string with no
                            // offset gives 'CaptureZoneUnknown'; a raw string with an offset but
                            // no recorded time gives 'CaptureUnusable'.
                            image.recordedEpochMillis != null -> "CaptureOffset"
                            image.captureRaw != null && image.captureOffset == null -> "CaptureZoneUnknown"
                            image.captureRaw != null -> "CaptureUnusable"
                            cursor.isNull(4) -> "Unknown"
                            else -> "Modified"
                        },
                    ))
                }
            }
            // Embedded images are joined to their parent entry for source, name and modified time,
            // and are ordered by the parent's sequence and then their offset within it.
            scan.readableDatabase.rawQuery(
                "SELECT d.id,e.source,e.name,d.parent,d.length,e.modified,d.image,d.version,d.offset " +
                    "FROM derived d JOIN entries e ON d.parent=e.id " +
                    "WHERE e.task=? AND d.id IN (${syncEvents("derived")}) ORDER BY e.sequence,d.offset",
                bounds,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Here a missing or undecodable image is not skipped as in the other passes:
                    // the !! throws, the finally block ends the transaction without success, and
                    // the cursor is not moved.
                    val image = ImageRecord.decode(cursor.getString(6))!!
                    // Derived rows take their version straight from the derived table and their
                    // date only from the parent's modified time.
                    store(db, values(
                        "id" to cursor.getString(0),
                        "task" to task,
                        "source" to cursor.getString(1),
                        "name" to "${cursor.getString(2)} · 图片 ${cursor.getString(0).take(6)}",
                        "parent" to cursor.getString(3),
                        "embedded" to true,
                        "size" to cursor.getLong(4),
                        "modified" to if (cursor.isNull(5)) null else cursor.getLong(5),
                        "format" to image.format.name,
                        "structure" to image.structure.name,
                        "width" to image.width,
                        "height" to image.height,
                        "version" to cursor.getString(7),
                        "date" to if (cursor.isNull(5)) null else cursor.getLong(5),
                        "date_source" to if (cursor.isNull(5)) "Unknown" else "Modified",
                    ))
                }
            }
            // The cursor moves in the same transaction as the rows, so a failure leaves both
            // unchanged and the same events are read again next time.
            db.insertWithOnConflict("sync_cursor", null, values("task" to task, "seq" to upper), SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
            if (count > 0) Log.i("RecoveryIndexProfile", "events=$count wallMs=${SystemClock.elapsedRealtime() - wallStarted}")
            return count
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A -1 from the ignore-insert is treated as the id already existing. A row is rewritten only
     * when its version changed; preview and playback are then reset so they are redone, and the
     * cached snapshot ids are dropped. An unchanged version leaves the row alone, so replaying an
     * event has no effect.
     */
    private fun store(db: SQLiteDatabase, value: ContentValues) {
        if (db.insertWithOnConflict("media", null, value, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            val id = value.getAsString("id")
            val old = db.rawQuery("SELECT version FROM media WHERE id=?", arrayOf(id)).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            if (old != value.getAsString("version")) {
                value.put("preview", "NotAttempted")
                value.put("playback", "NotAttempted")
                db.update("media", value, "id=?", arrayOf(id))
                currentSnapshots.clear()
            }
        }
    }

    /**
     * kind is placed into the SQL text and comes from the literals "video", "entry" and "derived"
     * in sync; the three placeholders take task, after and upper.
     */
    private fun syncEvents(kind: String) =
        "SELECT id FROM image_changes WHERE task=? AND seq>? AND seq<=? AND kind='$kind'"

    /**
     * Builds a clause over alias m and its argument list in step. The seq<=upper bound keeps rows
     * indexed after the bound out of the view, and add skips any filter field that is null.
     */
    internal fun where(task: String, f: MediaFilter, upper: Long): Pair<String, Array<String>> {
        val parts = mutableListOf("m.task=?", "m.seq<=?")
        val args = mutableListOf(task, upper.toString())
        fun add(sql: String, value: Any?) { value?.let { parts.add(sql); args.add(it.toString()) } }
        add("m.source=?", f.source)
        add("m.format=?", f.format)
        add("m.preview=?", f.preview)
        // Unrecognized formats are hidden unless asked for explicitly or via includeUnrecognized without a format.
        if (f.format !in listOf("Unknown", "OtherContainer") && (!f.includeUnrecognized || f.format != null)) {
            // For example, format null with includeUnrecognized true skips this exclusion, and
            // format 'Unknown' skips it so the m.format=? condition can still match.
            parts.add("m.format NOT IN ('Unknown','OtherContainer')")
        }
        // Each array is taken apart into column, lower, upper and unknown-flag. With minBytes 100,
        // no maxBytes and includeUnknownSize true, the result is "(m.size>=? OR m.size IS NULL)"
        // with argument "100".
        listOf(
            arrayOf<Any?>("size", f.minBytes, f.maxBytes, f.includeUnknownSize),
            arrayOf<Any?>("date", f.fromDate, f.toDate, f.includeUnknownDate),
        ).forEach { (column, lower, upperBound, unknown) ->
            if (lower != null || upperBound != null) {
                val bound = mutableListOf<String>()
                // Bounds are inclusive, and each argument is appended as its placeholder is, so
                // args stay in the order of parts.
                lower?.let { bound += "m.$column>=?"; args += it.toString() }
                upperBound?.let { bound += "m.$column<=?"; args += it.toString() }
                val known = bound.joinToString(" AND ")
                parts += if (unknown == true) "($known OR m.$column IS NULL)" else "($known)"
            } else if (unknown == false) parts += "m.$column IS NOT NULL"
        }
        add("m.width>=?", f.minWidth)
        return parts.joinToString(" AND ") to args.toTypedArray()
    }

    /**
     * Reads the first column of the first row; every call site uses an aggregate query, which
     * always returns one row.
     */
    private fun count(sql: String, args: Array<String>): Long =
        readableDatabase.rawQuery(sql, args).use { it.moveToFirst(); it.getLong(0) }

    @Synchronized
    fun page(task: String, f: MediaFilter, upper: Long?, offset: Int): LibraryPage {
        require(offset >= 0)
        // A null upper pins the view to the task's current highest seq, or 0 when it has none;
        // that value is returned in the page so later pages can pass it back and see the same
        // rows.
        val consistent = upper ?: count("SELECT COALESCE(MAX(seq),0) FROM media WHERE task=?", arrayOf(task))
        val (sql, args) = where(task, f, consistent)
        // "x IS NULL" sorts false before true, so rows with unknown values come last in either
        // direction; m.seq is appended as the final tie-break.
        val order = when (f.order) {
            MediaOrder.DateNewest -> "m.date IS NULL,m.date DESC"
            MediaOrder.DateOldest -> "m.date IS NULL,m.date ASC"
            MediaOrder.SizeLargest -> "m.size IS NULL,m.size DESC"
            MediaOrder.SizeSmallest -> "m.size IS NULL,m.size ASC"
            MediaOrder.Source -> "m.source,m.name"
        }
        val snapshotKey = key(task, f, consistent)
        val db = writableDatabase
        // A live query filtered by preview state always gets a fresh snapshot.
        var snapshot = if (upper != null || f.preview == null) currentSnapshots[snapshotKey] else null
        if (snapshot == null || count("SELECT COUNT(*) FROM snapshots WHERE id=?", arrayOf(snapshot)) == 0L) {
            snapshot = UUID.randomUUID().toString()
            db.beginTransaction()
            try {
                // used is set only at creation, so the trim below keeps the most recently created
                // snapshots.
                db.insertOrThrow("snapshots", null, values("id" to snapshot, "used" to System.currentTimeMillis()))
                // Members are inserted in the SELECT's order, so their AUTOINCREMENT positions
                // follow the sort and are contiguous within one snapshot.
                db.execSQL("INSERT INTO query_members(snapshot,id) SELECT ?,m.id FROM media m WHERE $sql ORDER BY $order,m.seq", arrayOf(snapshot) + args)
                // LIMIT -1 OFFSET 8 selects every snapshot after the newest eight, and deleting
                // them cascades to their members.
                db.execSQL("DELETE FROM snapshots WHERE id IN (SELECT id FROM snapshots ORDER BY used DESC,rowid DESC LIMIT -1 OFFSET 8)")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            currentSnapshots[snapshotKey] = snapshot
            // LinkedHashMap keeps insertion order, so the first key is the oldest, and re-putting
            // an existing key does not move it.
            while (currentSnapshots.size > 16) currentSnapshots.remove(currentSnapshots.keys.first())
        }
        val selectedId = snapshot
        // Offsets count from the snapshot's first position; with base 1201 and offset 60, the read
        // starts at position 1261.
        val base = count("SELECT COALESCE(MIN(position),0) FROM query_members WHERE snapshot=?", arrayOf(selectedId))
        // A 61st row is fetched only to tell whether another page exists, and a non-null s.id
        // marks the item as selected.
        val items = readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.source,m.format,m.size,m.modified,m.width,m.height,m.preview,s.id,m.embedded," +
                "m.structure,m.kind,m.duration,m.evidence,m.codec,m.seekable,m.playback,m.date,m.date_source,m.capture_raw " +
                "FROM query_members q JOIN media m ON m.id=q.id " +
                "LEFT JOIN selections s ON m.id=s.id " +
                "WHERE q.snapshot=? AND q.position>=? ORDER BY q.position LIMIT 61",
            arrayOf(selectedId, (base + offset).toString()),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(libraryItem(cursor)) }
        }
        // Subtracting the selected items inside the snapshot from all selected items in the task
        // gives the selected items the current view does not show.
        val selectedTotal = count("SELECT COUNT(*) FROM selections s JOIN media m ON s.id=m.id WHERE m.task=?", arrayOf(task))
        val selectedInSnapshot = count("SELECT COUNT(*) FROM selections s JOIN query_members q ON s.id=q.id WHERE q.snapshot=?", arrayOf(selectedId))
        // The same filter with no seq cap, restricted to seq>consistent, counts matching rows that
        // arrived after this view was fixed.
        val (live, liveArgs) = where(task, f, Long.MAX_VALUE)
        // These totals ignore the filter and cover every recognized item in the task. SUM over a
        // comparison counts the true rows, and COALESCE turns the NULL of an empty task into 0.
        val stats = readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(preview='Ready'),0),COALESCE(SUM(preview='Failed'),0)," +
                "COALESCE(SUM(playback='Played'),0),COALESCE(SUM(playback='Failed'),0) FROM media " +
                "WHERE task=? AND format NOT IN ('Unknown','OtherContainer')",
            arrayOf(task),
        ).use { it.moveToFirst(); LongArray(4) { index -> it.getLong(index) } }
        return LibraryPage(
            items.take(60), consistent, offset, items.size > 60,
            count("SELECT COUNT(*) FROM media m WHERE $live AND m.seq>?", liveArgs + consistent.toString()),
            selectedTotal, selectedTotal - selectedInSnapshot,
            count("SELECT COUNT(*) FROM query_members WHERE snapshot=?", arrayOf(selectedId)),
            count("SELECT COUNT(*) FROM media WHERE task=? AND embedded=1", arrayOf(task)),
            stats[0], stats[1], stats[2], stats[3],
        )
    }

    /**
     * The column indexes must match the SELECT lists in page and items, which are written in the
     * same order.
     */
    private fun libraryItem(c: Cursor): LibraryItem = LibraryItem(
        c.getString(0), c.getString(1), c.getString(2), c.getString(3),
        if (c.isNull(4)) null else c.getLong(4),
        if (c.isNull(5)) null else c.getLong(5),
        if (c.isNull(6)) null else c.getLong(6),
        if (c.isNull(7)) null else c.getLong(7),
        c.getString(8), !c.isNull(9), c.getInt(10) == 1, c.getString(11),
        MediaType.valueOf(c.getString(12)), if (c.isNull(13)) null else c.getLong(13),
        c.getString(14), c.getString(15), c.getInt(16) == 1, c.getString(17),
        if (c.isNull(18)) null else c.getLong(18), c.getString(19), c.getString(20),
    )

    @Synchronized
    fun items(ids: List<String>): List<LibraryItem> {
        // At most 60 ids, one page's worth, are accepted; an empty list returns without a query.
        require(ids.size <= 60)
        if (ids.isEmpty()) return emptyList()
        val by = mutableMapOf<String, LibraryItem>()
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.source,m.format,m.size,m.modified,m.width,m.height,m.preview,s.id,m.embedded,m.structure,m.kind,m.duration,m.evidence,m.codec,m.seekable,m.playback,m.date,m.date_source,m.capture_raw FROM media m " +
                "LEFT JOIN selections s ON s.id=m.id WHERE m.id IN (${ids.joinToString(",") { "?" }})",
            ids.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val item = libraryItem(cursor)
                by[item.id] = item
            }
        }
        // Results come back in the order of ids; unknown ids are dropped and repeated ids are
        // repeated.
        return ids.mapNotNull(by::get)
    }

    @Synchronized
    fun freeze(task: String): String {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var count = 0
            // Sorting by id makes the digest independent of the order items were selected in, so
            // the same selection at the same versions gives the same hash and the same batch id.
            db.rawQuery(
                "SELECT m.id,m.version FROM media m JOIN selections s ON m.id=s.id WHERE m.task=? ORDER BY m.id",
                arrayOf(task),
            ).use { cursor -> while (cursor.moveToNext()) {
                // Each selected row adds the line "id:version\n" to the digest.
                digest.update("${cursor.getString(0)}:${cursor.getString(1)}\n".toByteArray())
                count++
            } }
            // An empty selection throws IllegalArgumentException with this message, and the
            // transaction rolls back.
            require(count > 0) { "请先选择要保存的内容" }
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            val id = stableId(task, hash)
            // If the batch id already exists, its earlier state and creation time are kept.
            db.insertWithOnConflict("exports", null, values("id" to id, "task" to task, "state" to "Queued", "created" to System.currentTimeMillis()), SQLiteDatabase.CONFLICT_IGNORE)
            // Items already in the batch keep their existing status, target and results.
            db.execSQL(
                "INSERT OR IGNORE INTO export_items(batch,id,version,status) SELECT ?,m.id,m.version,'Queued'" +
                    " FROM media m JOIN selections s ON m.id=s.id WHERE m.task=?",
                arrayOf(id, task),
            )
            db.setTransactionSuccessful()
            return id
        } finally { db.endTransaction() }
    }

    /**
     * Selecting is idempotent, and deselecting an id that is not selected deletes nothing.
     */
    @Synchronized fun select(id: String, yes: Boolean) {
        if (yes) writableDatabase.insertWithOnConflict("selections", null, values("id" to id), SQLiteDatabase.CONFLICT_IGNORE)
        else writableDatabase.delete("selections", "id=?", arrayOf(id))
    }

    /**
     * Only selections whose media row belongs to this task are removed.
     */
    @Synchronized fun clearSelection(task: String) =
        writableDatabase.execSQL("DELETE FROM selections WHERE id IN (SELECT id FROM media WHERE task=?)", arrayOf(task))

    @Synchronized
    fun all(task: String, f: MediaFilter, upper: Long) {
        // page fills the cache under key(task, f, upper): with a non-null upper the bound stays
        // upper, and page always stores the snapshot it uses. The lock then keeps store from
        // clearing the cache before the next line.
        page(task, f, upper, 0)
        val snapshot = currentSnapshots[key(task, f, upper)]!!
        // Every member of the snapshot is selected, including those beyond the first page, and
        // existing selections are kept.
        writableDatabase.execSQL("INSERT OR IGNORE INTO selections SELECT id FROM query_members WHERE snapshot=?", arrayOf(snapshot))
    }

    companion object {
        /**
         * Double-checked locking creates one instance per process; using the application context
         * keeps it from holding a shorter-lived context.
         */
        @Volatile private var shared: LibraryDatabase? = null
        fun shared(context: Context) = shared ?: synchronized(this) {
            shared ?: LibraryDatabase(context.applicationContext).also { shared = it }
        }
    }

    private val currentSnapshots = LinkedHashMap<String, String>()
}
