/*
 * Stores scan sources, tasks, a directory work queue, the entries found, per-entry content results
 * and open issues in one SQLite database, and hands work to scanner workers. Workers take
 * directory jobs from next() and content jobs from nextContent(), then report through batch(),
 * directoryDone() or directoryFailed(), and contentResults() or the single-result calls. Each job
 * carries the task's generation. Writes are accepted only while that generation is current and the
 * task is CheckingAccess or Running, so begin() cuts off older jobs. Public methods lock on the
 * instance; writes go through transaction() off the main thread. recover() is meant to run at
 * startup, and finish() turns queue and issue state into a final task state.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.os.Looper
import com.rennefen.recovery.core.recovery.ContentInspection
import com.rennefen.recovery.core.recovery.ImageFormat
import com.rennefen.recovery.core.recovery.ImageInspection
import com.rennefen.recovery.core.recovery.PreviewStatus
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanCheckpoint
import com.rennefen.recovery.core.recovery.ScanEntry
import com.rennefen.recovery.core.recovery.ScanEntryPage
import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanPageQuery
import com.rennefen.recovery.core.recovery.ScanProgress
import com.rennefen.recovery.core.recovery.ScanRequest
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanSourceKind
import com.rennefen.recovery.core.recovery.ScanStats
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.ScanTransitions
import com.rennefen.recovery.core.recovery.SourceAccess
import com.rennefen.recovery.core.recovery.StructureStatus
import com.rennefen.recovery.core.recovery.VideoEvidence
import com.rennefen.recovery.core.recovery.VideoFormat
import com.rennefen.recovery.core.recovery.VideoInspection
import java.io.File
import java.util.UUID

/**
 * Schema version is 7; onUpgrade accepts only versions 1 to 6 and brings them up to 7.
 */
class ScanDatabase(context: Context, name: String = "scan-tasks.sqlite") :
    SQLiteOpenHelper(context, name, null, 7) {
    /**
     * Foreign keys must be switched on for every connection, or the ON DELETE CASCADE clauses
     * below would not remove a task's rows. Write-ahead logging lets reads go on while a write
     * transaction is open.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        db.enableWriteAheadLogging()
    }

    /**
     * Builds the version-1 tables and then runs the same add steps that onUpgrade uses. The order
     * matters: addEvents reads entries.image and the derived table, addSummaryIndex needs the
     * image and video columns, and addContentTotals needs all of them.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // A source is one scannable root. take_pending starts at 1 and is cleared the first time
        // next() hands out a directory from it; access holds a SourceAccess name such as
        // NeedsPermission.
        db.execSQL("CREATE TABLE sources(id TEXT PRIMARY KEY,tree TEXT NOT NULL,root TEXT NOT NULL,label TEXT NOT NULL,volume TEXT,synthetic INTEGER NOT NULL,flags INTEGER NOT NULL,take_pending INTEGER NOT NULL DEFAULT 1,access TEXT NOT NULL)")
        // client_key is UNIQUE so create() can return the existing task when a request is
        // repeated. generation rises on each begin() and fences out stale jobs; the three *_count
        // columns grow only in batch().
        db.execSQL("CREATE TABLE tasks(id TEXT PRIMARY KEY,client_key TEXT UNIQUE NOT NULL,state TEXT NOT NULL,generation INTEGER NOT NULL DEFAULT 0,reason TEXT,created INTEGER NOT NULL,updated INTEGER NOT NULL,heartbeat INTEGER NOT NULL,entries_count INTEGER NOT NULL DEFAULT 0,files_count INTEGER NOT NULL DEFAULT 0,dirs_count INTEGER NOT NULL DEFAULT 0,notification_denied INTEGER NOT NULL DEFAULT 0,pacing INTEGER NOT NULL DEFAULT 0)")
        // Links a task to its sources. blocked holds a ScanInterruption name while that source is
        // cut off for this task, and NULL means the source is usable.
        db.execSQL("CREATE TABLE task_sources(task TEXT REFERENCES tasks(id) ON DELETE CASCADE,source TEXT REFERENCES sources(id),blocked TEXT,PRIMARY KEY(task,source))")
        // Queue states used in this class are PENDING, RUNNING, DONE, FAILED and BLOCKED. sequence
        // fixes the hand-out order, and the UNIQUE key means a directory is queued at most once
        // per task and source.
        db.execSQL("CREATE TABLE directory_queue(sequence INTEGER PRIMARY KEY,task TEXT NOT NULL REFERENCES tasks(id) ON DELETE CASCADE,source TEXT NOT NULL REFERENCES sources(id),document TEXT NOT NULL,state TEXT NOT NULL,generation INTEGER NOT NULL DEFAULT 0,returned_count INTEGER NOT NULL DEFAULT 0,UNIQUE(task,source,document))")
        db.execSQL("CREATE INDEX queue_next ON directory_queue(task,state,sequence)")
        // sequence gives insertion order, which both paging and content hand-out follow.
        // UNIQUE(task,source,document) lets batch() detect entries it has seen before.
        db.execSQL("CREATE TABLE entries(sequence INTEGER PRIMARY KEY,id TEXT UNIQUE NOT NULL,task TEXT NOT NULL REFERENCES tasks(id) ON DELETE CASCADE,source TEXT NOT NULL REFERENCES sources(id),document TEXT NOT NULL,parent TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,is_dir INTEGER NOT NULL,size INTEGER,modified INTEGER,observed INTEGER NOT NULL,generation INTEGER NOT NULL,issue TEXT,UNIQUE(task,source,document))")
        db.execSQL("CREATE INDEX entries_page ON entries(task,sequence)")
        db.execSQL("CREATE INDEX entries_parent ON entries(task,source,parent)")
        // The primary key covers code and scope, so one document can hold several open issues at
        // once. Re-reporting the same issue replaces its row instead of adding a new one.
        db.execSQL("CREATE TABLE issues(task TEXT NOT NULL REFERENCES tasks(id) ON DELETE CASCADE,source TEXT NOT NULL,document TEXT NOT NULL,code TEXT NOT NULL,scope TEXT NOT NULL,resolved INTEGER NOT NULL DEFAULT 0,at INTEGER NOT NULL,PRIMARY KEY(task,source,document,code,scope))")
        db.execSQL("CREATE INDEX issues_open ON issues(task,resolved)")
        // A fresh database has no entries, so the backfill inserts in addEvents and
        // addContentTotals add nothing here apart from totals rows for tasks.
        addImages(db); addCache(db); addEvents(db); addVideos(db); addSummaryIndex(db); addContentTotals(db)
    }
    /**
     * image_changes is an append-only log: each content write adds a row, and seq rises with every
     * insert for each task.
     */
    private fun addEvents(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE owned_outputs(authority TEXT NOT NULL,document TEXT NOT NULL,PRIMARY KEY(authority,document))")
        db.execSQL("CREATE TABLE image_changes(seq INTEGER PRIMARY KEY AUTOINCREMENT,task TEXT NOT NULL,id TEXT NOT NULL,kind TEXT NOT NULL)")
        db.execSQL("CREATE INDEX image_changes_task ON image_changes(task,seq)")
        // Backfill for upgrades. Every existing entry with an image result and every derived row
        // gets one change event so that readers of the log see them.
        db.execSQL("INSERT INTO image_changes(task,id,kind) SELECT task,id,'entry' FROM entries WHERE image IS NOT NULL")
        db.execSQL("INSERT INTO image_changes(task,id,kind) SELECT e.task,d.id,'derived' FROM derived d JOIN entries e ON e.id=d.parent")
    }

    /**
     * deep_jobs keeps one row per parent entry. derived allows one row per parent, version, offset
     * and length.
     */
    private fun addCache(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE deep_jobs(parent TEXT PRIMARY KEY REFERENCES entries(id),version TEXT NOT NULL,offset INTEGER NOT NULL DEFAULT 0,bytes INTEGER NOT NULL DEFAULT 0,state TEXT NOT NULL,kind TEXT NOT NULL,error TEXT)")
        db.execSQL("CREATE TABLE derived(id TEXT PRIMARY KEY,parent TEXT NOT NULL REFERENCES entries(id),version TEXT NOT NULL,offset INTEGER NOT NULL,length INTEGER NOT NULL,image TEXT NOT NULL,evidence TEXT NOT NULL,sha256 TEXT NOT NULL,UNIQUE(parent,version,offset,length))")
        db.execSQL("CREATE INDEX derived_parent ON derived(parent,version,offset)")
    }

    /**
     * New columns default to 0 or NULL, so entries that already exist count as having no video
     * result.
     */
    private fun addVideos(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE entries ADD COLUMN video TEXT")
        db.execSQL("ALTER TABLE entries ADD COLUMN video_candidate INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE entries ADD COLUMN video_track INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * The columns match the ones the content-total projections read, so per-task counting can be
     * served from the index.
     */
    private fun addSummaryIndex(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX entries_summary ON entries(task,inspection,is_dir,image_candidate,video_candidate,video_track,inspected_bytes)")
    }

    // Per-task content counters, seeded from existing entries and kept in step by triggers.
    private fun addContentTotals(db: SQLiteDatabase) {
        // Column order here must match the order of addContentTotalsProjections, because the
        // seeding insert and the triggers pair them by position.
        val names = listOf("checked", "image_candidates", "pending_files", "failed", "inspected_bytes", "video_candidates", "video_tracks")
        db.execSQL("CREATE TABLE task_content_totals(task TEXT PRIMARY KEY REFERENCES tasks(id) ON DELETE CASCADE,${names.joinToString(",") { "$it INTEGER NOT NULL DEFAULT 0" }})")
        // Seeds one row per existing task. The LEFT JOIN keeps tasks that have no entries, and
        // COALESCE turns their NULL sums into 0.
        db.execSQL(
            "INSERT INTO task_content_totals SELECT t.id," +
                addContentTotalsProjections("e").joinToString(",") { "COALESCE(SUM($it),0)" } +
                " FROM tasks t LEFT JOIN entries e ON e.task=t.id GROUP BY t.id",
        )
        // Every new task gets a zeroed totals row, which summary() requires to exist.
        db.execSQL("CREATE TRIGGER totals_task_insert AFTER INSERT ON tasks BEGIN INSERT INTO task_content_totals(task) VALUES(NEW.id); END")
        val oldValues = addContentTotalsProjections("OLD"); val newValues = addContentTotalsProjections("NEW")
        // SQLite comparisons give 1 or 0, so each projection adds or removes one count. For
        // inspected_bytes it adds or removes the byte amount itself.
        val subtract = names.indices.joinToString(",") { "${names[it]}=${names[it]}-(${oldValues[it]})" }
        val add = names.indices.joinToString(",") { "${names[it]}=${names[it]}+(${newValues[it]})" }
        db.execSQL("CREATE TRIGGER totals_entry_insert AFTER INSERT ON entries BEGIN UPDATE task_content_totals SET $add WHERE task=NEW.task; END")
        db.execSQL("CREATE TRIGGER totals_entry_delete AFTER DELETE ON entries BEGIN UPDATE task_content_totals SET $subtract WHERE task=OLD.task; END")
        // Fires only when the task is unchanged and at least one projection changed, and applies
        // the difference. Example: a file going from Running to Checked with 4096 bytes read gives
        // checked +1, pending_files −1 and inspected_bytes +4096.
        db.execSQL("CREATE TRIGGER totals_entry_update AFTER UPDATE OF task,inspection,is_dir,image_candidate,video_candidate,video_track,inspected_bytes ON entries WHEN OLD.task=NEW.task AND (${names.indices.joinToString(" OR ") { "(${newValues[it]}) IS NOT (${oldValues[it]})" }}) BEGIN UPDATE task_content_totals SET ${names.indices.joinToString(",") { "${names[it]}=${names[it]}+(${newValues[it]})-(${oldValues[it]})" }} WHERE task=NEW.task; END")
        // When an entry moves to another task, its contribution leaves the old task's totals and
        // is added to the new task's totals.
        db.execSQL("CREATE TRIGGER totals_entry_move AFTER UPDATE OF task ON entries WHEN OLD.task!=NEW.task BEGIN UPDATE task_content_totals SET $subtract WHERE task=OLD.task; UPDATE task_content_totals SET $add WHERE task=NEW.task; END")
    }
    /**
     * Each expression gives the entry's share of the totals column at the same position. prefix
     * picks the table alias or the OLD/NEW trigger row.
     */
    private fun addContentTotalsProjections(prefix: String) = listOf(
        "$prefix.inspection='Checked'",
        "$prefix.image_candidate=1",
        "$prefix.is_dir=0 AND $prefix.inspection IN ('Pending','Running')",
        "$prefix.inspection='Failed'",
        "$prefix.inspected_bytes",
        "$prefix.video_candidate=1",
        "$prefix.video_track=1",
    )
    /**
     * Tasks made before this step get mode 'Metadata'. Existing entries start as Pending content
     * work with no image result.
     */
    private fun addImages(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN mode TEXT NOT NULL DEFAULT 'Metadata'")
        db.execSQL("ALTER TABLE entries ADD COLUMN inspection TEXT NOT NULL DEFAULT 'Pending'")
        db.execSQL("ALTER TABLE entries ADD COLUMN image TEXT")
        db.execSQL("ALTER TABLE entries ADD COLUMN image_candidate INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE entries ADD COLUMN inspected_bytes INTEGER NOT NULL DEFAULT 0")
        db.execSQL("CREATE INDEX content_next ON entries(task,inspection,sequence)")
    }

    /**
     * Each step runs only for versions that lack it; addContentTotals always runs because every
     * accepted old version is below 7. Example: upgrading from 4 runs addVideos, addSummaryIndex
     * and addContentTotals.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        check(oldVersion in 1..6 && newVersion == 7)
        // Only version 1 lacks the image columns, so addImages runs for exactly that version.
        if (oldVersion == 1) addImages(db); if (oldVersion < 3) addCache(db)
        if (oldVersion < 4) addEvents(db); if (oldVersion < 5) addVideos(db)
        if (oldVersion < 6) addSummaryIndex(db); addContentTotals(db)
    }

    /**
     * Throws IllegalStateException when called on the main looper's thread. Every public database
     * method calls this, either directly or through transaction().
     */
    private fun background() = check(Looper.myLooper() != Looper.getMainLooper()) { "Scan database on main thread" }
    /**
     * The transaction is marked successful only after block returns. Any exception, including a
     * failed require or check, rolls back every write the block made.
     */
    private fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        background(); val db = writableDatabase; db.beginTransaction()
        try { val result = block(db); db.setTransactionSuccessful(); return result } finally { db.endTransaction() }
    }
    /**
     * Returns column 0 of the first row. The query must yield a row, as COUNT, COALESCE and
     * existing-id lookups do.
     */
    private fun count(db: SQLiteDatabase, sql: String, vararg args: String) =
        db.rawQuery(sql, args).use { it.moveToFirst(); it.getLong(0) }

    /**
     * SafScope.identity supplies the root document as first, which is used for root and label, and
     * the volume as second.
     */
    @Synchronized fun register(tree: Uri, flags: Int, synthetic: Boolean): ScanSourceId = transaction { db ->
        val node = SafScope.identity(tree, synthetic)
        // The id comes from the tree's authority and root, not from the full URI string.
        val id = stableId("source", tree.authority.orEmpty(), node.first)
        db.insertWithOnConflict("sources", null, values("id" to id, "tree" to tree.toString(), "root" to node.first, "label" to node.first, "volume" to node.second, "synthetic" to synthetic, "flags" to flags, "access" to "NeedsPermission"), SQLiteDatabase.CONFLICT_IGNORE)
        // Runs whether or not the insert was ignored. Registering the same root again keeps its id
        // but refreshes tree and flags and resets access to NeedsPermission with take_pending set.
        db.update("sources", values("tree" to tree.toString(), "flags" to flags, "take_pending" to 1, "access" to "NeedsPermission"), "id=?", arrayOf(id))
        ScanSourceId(id)
    }

    /**
     * On a second call with the same root the insert is ignored, so the stored row, including its
     * access state, stays unchanged.
     */
    @Synchronized fun registerLegacy(root: String): ScanSourceId = transaction { db ->
        val id = stableId("legacy", root)
        db.insertWithOnConflict("sources", null, values(
            "id" to id, "tree" to Uri.fromFile(File(root)).toString(), "root" to root,
            "label" to root, "volume" to root, "synthetic" to false, "flags" to 0,
            "take_pending" to 0, "access" to "Unverified",
        ), SQLiteDatabase.CONFLICT_IGNORE)
        ScanSourceId(id)
    }

    /**
     * Each MediaType gets one source keyed by its MediaStore collection URI. The label depends
     * only on whether the type is Photo.
     */
    @Synchronized fun registerMedia(type: MediaType): ScanSourceId = transaction { db ->
        val uri = MediaStoreAccess.collection(type).toString()
        val id = stableId("media-store", uri)
        db.insertWithOnConflict("sources", null, values(
            "id" to id, "tree" to uri, "root" to uri,
            "label" to if (type == MediaType.Photo) "系统已授权图片" else "系统已授权视频",
            "volume" to "external", "synthetic" to false, "flags" to 0,
            "take_pending" to 0, "access" to "Unverified",
        ), SQLiteDatabase.CONFLICT_IGNORE)
        ScanSourceId(id)
    }

    /**
     * Returns at most 200 sources, ordered by id.
     */
    @Synchronized fun sources(): List<ScanSource> = background().let { readableDatabase.rawQuery("SELECT id,label,synthetic,access,volume,tree FROM sources ORDER BY id LIMIT 200", null).use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            val tree = Uri.parse(it.getString(5))
            // Order of checks matters: a MediaStore tree wins first, then any file: tree, and only
            // then the synthetic flag. A synthetic row with a file: tree therefore reports
            // LegacyStorage.
            val kind = when {
                MediaStoreAccess.isSource(tree) -> ScanSourceKind.SharedMedia
                it.getString(5).startsWith("file:") -> ScanSourceKind.LegacyStorage
                it.getInt(2) == 1 -> ScanSourceKind.SyntheticFixture
                else -> ScanSourceKind.GrantedFolder
            }
            ScanSource(ScanSourceId(it.getString(0)), it.getString(1), kind, SourceAccess.valueOf(it.getString(3)), it.getString(4))
        }.toList()
    } }

    /**
     * Idempotent on clientRequestId. A repeat with the same mode and the same set of sources
     * returns the existing task. A repeat with a different mode or source set throws, and the
     * transaction rolls back.
     */
    @Synchronized fun create(request: ScanRequest, pacing: Long = 0): ScanTaskId = transaction { db ->
        val existing = db.rawQuery("SELECT id,mode FROM tasks WHERE client_key=?", arrayOf(request.clientRequestId)).use { if (it.moveToFirst()) {
            val task = it.getString(0)
            require(it.getString(1) == request.mode.name) { "Client request key reused with different mode" }
            val bound = db.rawQuery("SELECT source FROM task_sources WHERE task=?", arrayOf(task)).use { sources ->
                generateSequence { if (sources.moveToNext()) sources else null }.map { row -> row.getString(0) }.toSet()
            }
            // Sets are compared, so order and duplicates in the repeated request do not matter
            // here.
            require(bound == request.sources.map(ScanSourceId::value).toSet()) { "Client request key reused with different sources" }
            task } else null
        }
        // A non-local return from the transaction lambda, so nothing else is written for a
        // repeated request.
        if (existing != null) return@transaction ScanTaskId(existing)
        val task = UUID.randomUUID().toString(); val now = System.currentTimeMillis()
        // This insert fires totals_task_insert, which creates the task's row in
        // task_content_totals.
        db.insertOrThrow("tasks", null, values("id" to task, "client_key" to request.clientRequestId, "state" to "Queued", "created" to now, "updated" to now, "heartbeat" to now, "pacing" to pacing, "mode" to request.mode.name))
        val accepted = mutableListOf<NativeSource>()
        request.sources.forEach { requested ->
            val source = nativeSource(db, requested.value) ?: error("Unknown source")
            val tree = Uri.parse(source.tree)
            // Each new source is checked only against sources already accepted. The rules come in
            // pairs, so the result does not depend on the order of request.sources.
            if (tree.scheme == "file") {
                accepted.forEach { other ->
                    if (Uri.parse(other.tree).scheme == "file") require(!LegacyStorage.inside(other.root, source.root) && !LegacyStorage.inside(source.root, other.root)) { "Overlapping filesystem sources" }
                }
                // A file source may sit beside an earlier SAF source only on SDK 30 or later, and
                // only when that SAF root passes SafScope.appRoot.
                accepted.forEach { other ->
                    if (Uri.parse(other.tree).scheme != "file") require(Build.VERSION.SDK_INT >= 30 && SafScope.appRoot(other.root)) { "Overlapping filesystem and SAF sources" }
                }
            } else if (accepted.any { Uri.parse(it.tree).scheme == "file" }) {
                // The reverse case of the rule above: a SAF source after a file source must be an
                // external-storage tree whose root passes SafScope.appRoot.
                require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    Uri.parse(source.tree).authority == "com.android.externalstorage.documents" &&
                    SafScope.appRoot(source.root)) { "Only exact app trees can supplement modern shared-storage traversal" }
            }
            // External-storage trees in one task must not be equal or nested inside one another.
            if (tree.authority == "com.android.externalstorage.documents") {
                accepted.forEach { other ->
                    if (Uri.parse(other.tree).authority == "com.android.externalstorage.documents") {
                        // A root ending in ':' is a volume root, so ':' is the separator;
                        // otherwise '/' is added. Example: "primary:DCIM" is refused beside
                        // "primary:", while "primary:DCIM2" is allowed beside "primary:DCIM"
                        // because it does not start with "primary:DCIM/".
                        require(source.root != other.root &&
                            !source.root.startsWith(if (other.root.endsWith(':')) other.root else "${other.root}/") &&
                            !other.root.startsWith(if (source.root.endsWith(':')) source.root else "${source.root}/")
                        ) { "Overlapping external-storage trees in one task" }
                    }
                }
            }
            accepted += source
            // A source listed twice fails either an overlap check or this primary key, and the
            // whole task creation rolls back.
            db.insertOrThrow("task_sources", null, values("task" to task, "source" to requested.value))
            // Each source starts with its root document as the only PENDING directory.
            enqueue(db, task, source.id, source.root)
        }
        ScanTaskId(task)
    }

    /**
     * Returns null when the id is unknown. Callers that use !! rely on task_sources or entries
     * referencing only registered sources.
     */
    private fun nativeSource(db: SQLiteDatabase, id: String): NativeSource? =
        db.rawQuery("SELECT id,tree,root,synthetic,flags,take_pending FROM sources WHERE id=?", arrayOf(id)).use {
            if (it.moveToFirst()) NativeSource(it.getString(0), it.getString(1), it.getString(2), it.getInt(3) == 1, it.getInt(4), it.getInt(5) == 1) else null
        }

    /**
     * Ignored if the directory is already queued for this task and source, so a rediscovered
     * directory keeps its current state, including DONE.
     */
    private fun enqueue(db: SQLiteDatabase, task: String, source: String, doc: String) {
        db.insertWithOnConflict("directory_queue", null, values("task" to task, "source" to source, "document" to doc, "state" to "PENDING"), SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Meant for process start. Tasks left in an active state get the state
     * ScanTransitions.afterProcessLoss gives, and every claimed queue row and content entry in
     * every task goes back to pending.
     */
    @Synchronized fun recover() = transaction { db ->
        db.rawQuery("SELECT id,state FROM tasks WHERE state IN ('Running','CheckingAccess','PauseRequested','CancelRequested')", null).use { while (it.moveToNext()) {
            val old = ScanTaskState.valueOf(it.getString(1))
            // Only a cancel that was already requested is recorded as UserCancel; every other lost
            // task is recorded as ProcessEnded.
            setState(db, it.getString(0), ScanTransitions.afterProcessLoss(old), if (old == ScanTaskState.CancelRequested) ScanInterruption.UserCancel else ScanInterruption.ProcessEnded)
        } }
        db.execSQL("UPDATE directory_queue SET state='PENDING' WHERE state='RUNNING'")
        db.execSQL("UPDATE entries SET inspection='Pending' WHERE inspection='Running'")
    }

    /**
     * Touches only heartbeat; state and updated stay unchanged.
     */
    @Synchronized fun heartbeat(task: String) = transaction { it.update("tasks", values("heartbeat" to System.currentTimeMillis()), "id=?", arrayOf(task)) }
    @Synchronized fun state(task: String): ScanTaskState? = background().let { readableDatabase.rawQuery("SELECT state FROM tasks WHERE id=?", arrayOf(task)).use { if (it.moveToFirst()) ScanTaskState.valueOf(it.getString(0)) else null } }
    @Synchronized fun mode(task: String): ScanMode? = background().let { readableDatabase.rawQuery("SELECT mode FROM tasks WHERE id=?", arrayOf(task)).use { if (it.moveToFirst()) ScanMode.valueOf(it.getString(0)) else null } }
    /**
     * Every state change clears or sets reason and stamps updated. Passing no reason erases an
     * earlier one.
     */
    private fun setState(db: SQLiteDatabase, task: String, state: ScanTaskState, reason: ScanInterruption? = null) =
        db.update("tasks", values("state" to state.name, "reason" to reason?.name, "updated" to System.currentTimeMillis()), "id=?", arrayOf(task))
    @Synchronized fun setState(task: String, state: ScanTaskState, reason: ScanInterruption? = null): Unit = transaction { setState(it, task, state, reason); Unit }

    /**
     * Starts or restarts a run. Raising generation makes every earlier job fail the fence checks
     * in batch(), contentFence() and directoryDone().
     */
    @Synchronized fun begin(task: String, notificationDenied: Boolean) = transaction { db ->
        db.execSQL("UPDATE tasks SET generation=generation+1,notification_denied=?,state='CheckingAccess',reason=NULL,updated=? WHERE id=?", arrayOf(if (notificationDenied) 1 else 0, System.currentTimeMillis(), task))
        db.execSQL("UPDATE task_sources SET blocked=NULL WHERE task=?", arrayOf(task))
        db.execSQL("UPDATE issues SET resolved=1 WHERE task=? AND scope='source'", arrayOf(task))
        // Only interrupted or failed content is reset. Checked results from earlier runs are kept,
        // and the totals triggers move their counts back to pending.
        db.execSQL("UPDATE entries SET inspection='Pending',image=NULL,video=NULL,video_candidate=0,video_track=0,image_candidate=0,inspected_bytes=0 WHERE task=? AND inspection IN ('Running','Failed')", arrayOf(task))
        // DONE directories stay done, so a restarted run continues instead of walking the tree
        // again.
        db.execSQL("UPDATE directory_queue SET state='PENDING' WHERE task=? AND state IN ('FAILED','BLOCKED','RUNNING')", arrayOf(task))
    }

    /**
     * Returns null when no PENDING directory exists for an unblocked source. The lowest sequence
     * comes first, which gives a breadth-first walk in discovery order. The task's state is not
     * checked here.
     */
    @Synchronized fun next(task: String) = transaction { db ->
        db.rawQuery("SELECT q.source,q.document,t.generation,t.pacing FROM directory_queue q JOIN tasks t ON q.task=t.id JOIN task_sources s ON s.task=q.task AND s.source=q.source WHERE q.task=? AND q.state='PENDING' AND s.blocked IS NULL ORDER BY q.sequence LIMIT 1", arrayOf(task)).use {
            if (!it.moveToFirst()) null else {
                val source = nativeSource(db, it.getString(0))!!; val document = it.getString(1); val generation = it.getLong(2)
                // The claim records the current generation so directoryDone() can ignore results
                // from an older run. returned_count is reset because the listing starts over.
                db.update("directory_queue", values("state" to "RUNNING", "generation" to generation, "returned_count" to 0), "task=? AND source=? AND document=?", arrayOf(task, source.id, document))
                // The first directory handed out for a source clears take_pending.
                db.update("sources", values("take_pending" to 0), "id=?", arrayOf(source.id))
                DirectoryJob(task, source, document, generation, it.getLong(3))
            }
        }
    }

    /**
     * Returns false and writes nothing when the job's generation or task state is no longer
     * current. Otherwise it upserts every listed child of job.document and updates the counters.
     */
    @Synchronized fun batch(job: DirectoryJob, rows: List<NativeEntry>) = transaction { db ->
        val current = count(db, "SELECT COUNT(*) FROM tasks WHERE id=? AND generation=? AND state IN ('CheckingAccess','Running')", job.task, job.generation.toString()) == 1L
        if (current) {
            val observed = System.currentTimeMillis(); var inserted = 0L; var files = 0L; var dirs = 0L
            rows.forEach { row ->
                val id = stableId(job.task, job.source.id, row.document)
                // CONFLICT_IGNORE returns −1 when the entry already exists. Only new rows add to
                // entries_count.
                if (db.insertWithOnConflict("entries", null, values("id" to id, "task" to job.task, "source" to job.source.id, "document" to row.document, "parent" to job.document, "name" to row.name, "mime" to row.mime, "is_dir" to row.directory, "size" to row.size, "modified" to row.modified, "observed" to observed, "generation" to job.generation, "issue" to row.issue?.name), SQLiteDatabase.CONFLICT_IGNORE) != -1L) {
                    inserted++; if (row.directory) dirs++ else files++
                } else {
                    // On a repeat the task's counters are fixed only if the kind flipped. Example:
                    // one new file, one new directory and an old file that is now a directory give
                    // inserted=2, files=0 and dirs=2.
                    val previousDirectory = db.rawQuery("SELECT is_dir FROM entries WHERE id=?", arrayOf(id)).use { it.moveToFirst(); it.getInt(0) == 1 }
                    if (previousDirectory != row.directory) {
                        // A directory that became a file loses its not-yet-done queue row, so
                        // next() will not list it as a directory.
                        if (row.directory) { dirs++; files-- } else {
                            files++; dirs--; db.delete(
                                "directory_queue",
                                "task=? AND source=? AND document=? AND state IN ('PENDING','FAILED','BLOCKED')",
                                arrayOf(job.task, job.source.id, row.document),
                            )
                        }
                    }
                    // Content results are cleared only when kind, size or modified time changed.
                    // IS NOT treats two NULLs as equal, so an unchanged unknown size does not
                    // trigger a reset.
                    db.execSQL("UPDATE entries SET inspection='Pending',image=NULL,video=NULL,video_candidate=0,video_track=0,image_candidate=0,inspected_bytes=0 WHERE id=? AND (is_dir!=? OR size IS NOT ? OR modified IS NOT ?)", arrayOf(id, if (row.directory) 1 else 0, row.size, row.modified))
                    db.update("entries", values("is_dir" to row.directory, "parent" to job.document, "name" to row.name, "mime" to row.mime, "size" to row.size, "modified" to row.modified, "observed" to observed, "generation" to job.generation, "issue" to row.issue?.name), "id=?", arrayOf(id))
                }
                // Directories and rows with an issue are never content-inspected, so they are
                // marked Blocked. A file that clears its issue goes from Blocked back to Pending.
                if (row.directory || row.issue != null) db.update("entries", values("inspection" to "Blocked", "image" to null, "image_candidate" to 0, "video" to null, "video_candidate" to 0, "video_track" to 0, "inspected_bytes" to 0), "id=?", arrayOf(id))
                else db.execSQL("UPDATE entries SET inspection='Pending',image=NULL WHERE id=? AND inspection='Blocked'", arrayOf(id))
                // A row with an issue is recorded as an open entry issue and, if it is a
                // directory, is not queued. A clean row resolves earlier entry issues for that
                // document.
                row.issue?.let { issue(db, job, row.document, it, true) } ?: run {
                    db.update("issues", values("resolved" to true), "task=? AND source=? AND document=? AND scope='entry'", arrayOf(job.task, job.source.id, row.document))
                    if (row.directory) enqueue(db, job.task, job.source.id, row.document)
                }
            }
            // Counts every row reported for the directory, new or not.
            db.execSQL("UPDATE directory_queue SET returned_count=returned_count+? WHERE task=? AND source=? AND document=?", arrayOf(rows.size, job.task, job.source.id, job.document))
            // entries_count, files_count and dirs_count grow only here, by the amounts worked out
            // above.
            db.execSQL("UPDATE tasks SET entries_count=entries_count+?,files_count=files_count+?,dirs_count=dirs_count+?,heartbeat=?,updated=? WHERE id=?", arrayOf(inserted, files, dirs, observed, observed, job.task))
        }
        current
    }

    /**
     * CONFLICT_REPLACE on the full primary key reopens an already resolved issue and refreshes its
     * time.
     */
    private fun issue(db: SQLiteDatabase, job: DirectoryJob, doc: String, code: ScanInterruption, entry: Boolean = false) =
        db.insertWithOnConflict("issues", null, values("task" to job.task, "source" to job.source.id, "document" to doc, "code" to code.name, "scope" to if (entry) "entry" else "directory", "resolved" to false, "at" to System.currentTimeMillis()), SQLiteDatabase.CONFLICT_REPLACE)

    /**
     * Enumeration of the source has succeeded, so its access is recorded and the task moves out of
     * CheckingAccess.
     */
    @Synchronized fun accessVerified(job: DirectoryJob): Unit = transaction { db ->
        db.update("sources", values("access" to "EnumerationVerified"), "id=?", arrayOf(job.source.id))
        setState(db, job.task, ScanTaskState.Running)
        Unit
    }

    /**
     * The generation condition means a job from before the latest begin() cannot mark a queue row
     * done after it was handed out again.
     */
    @Synchronized fun directoryDone(job: DirectoryJob) = transaction { db ->
        db.update("directory_queue", values("state" to "DONE"), "task=? AND source=? AND document=? AND generation=?", arrayOf(job.task, job.source.id, job.document, job.generation.toString()))
        db.update("issues", values("resolved" to true), "task=? AND source=? AND document=? AND scope='directory'", arrayOf(job.task, job.source.id, job.document))
    }

    /**
     * Unlike directoryDone, this has no generation condition and marks the row FAILED for
     * whichever run holds it.
     */
    @Synchronized fun directoryFailed(job: DirectoryJob, reason: ScanInterruption, isolate: Boolean) = transaction { db ->
        issue(db, job, job.document, reason)
        db.update("directory_queue", values("state" to "FAILED"), "task=? AND source=? AND document=?", arrayOf(job.task, job.source.id, job.document))
        // With isolate the whole source is cut off for this task. next() skips it, and its pending
        // directories become BLOCKED until begin() requeues them.
        if (isolate) {
            db.update("task_sources", values("blocked" to reason.name), "task=? AND source=?", arrayOf(job.task, job.source.id))
            db.update("directory_queue", values("state" to "BLOCKED"), "task=? AND source=? AND state='PENDING'", arrayOf(job.task, job.source.id))
        }
        // Lost permission also resets the shared source row, affecting every task that uses the
        // source.
        if (reason == ScanInterruption.PermissionLost) db.update("sources", values("access" to "NeedsPermission"), "id=?", arrayOf(job.source.id))
    }

    /**
     * The per-task form of the reset in recover(). It returns claimed directories and content
     * entries to the pending pool.
     */
    @Synchronized fun releaseRunning(task: String) = transaction { db ->
        db.update("directory_queue", values("state" to "PENDING"), "task=? AND state='RUNNING'", arrayOf(task))
        db.execSQL("UPDATE entries SET inspection='Pending' WHERE task=? AND inspection='Running'", arrayOf(task))
    }

    /**
     * Works out and stores the final state. Example: 2 open issues, 0 done directories and 0
     * entries give Failed; the same issues with 5 done directories give Partial.
     */
    @Synchronized fun finish(task: String) = transaction { db ->
        val permission = count(db, "SELECT COUNT(*) FROM task_sources WHERE task=? AND blocked='PermissionLost'", task) > 0
        val interrupted = count(db, "SELECT COUNT(*) FROM issues WHERE task=? AND resolved=0", task)
        val done = count(db, "SELECT COUNT(*) FROM directory_queue WHERE task=? AND state='DONE'", task)
        val entries = count(db, "SELECT entries_count FROM tasks WHERE id=?", task)
        // A PermissionLost block on any source wins over every other outcome.
        val state = when {
            permission -> ScanTaskState.WaitingPermission
            interrupted > 0 && done == 0L && entries == 0L -> ScanTaskState.Failed
            interrupted > 0 -> ScanTaskState.Partial
            else -> ScanTaskState.Completed
        }
        // The reason is PermissionLost, else the code of the oldest open issue, else null for a
        // clean completion.
        setState(db, task, state, if (permission) ScanInterruption.PermissionLost else db.rawQuery("SELECT code FROM issues WHERE task=? AND resolved=0 ORDER BY at LIMIT 1", arrayOf(task)).use {
            if (it.moveToFirst()) ScanInterruption.valueOf(it.getString(0)) else null })
        state
    }

    /**
     * Returns null for an unknown task. Most figures are live counts; the content figures come
     * from the trigger-kept totals row.
     */
    @Synchronized fun summary(task: String): ScanTaskSummary? = background().let { readableDatabase.let { db -> db.rawQuery(
        "SELECT id,state,generation,reason,created,updated,heartbeat,entries_count,files_count,dirs_count,notification_denied,mode FROM tasks WHERE id=?",
        arrayOf(task),
    ).use {
        if (!it.moveToFirst()) return null
        // The checkpoint names at most one directory in progress, even when several are RUNNING.
        val current = db.rawQuery(
            "SELECT source,document FROM directory_queue WHERE task=? AND state='RUNNING' LIMIT 1",
            arrayOf(task),
        ).use { row ->
            if (row.moveToFirst()) stableId(row.getString(0), row.getString(1)) else null
        }
        val mode = ScanMode.valueOf(it.getString(11))
        // Content items claimed by a worker and not yet written back.
        val running = count(db, "SELECT COUNT(*) FROM entries WHERE task=? AND inspection='Running'", task)
        // The totals row is created by trigger or by seeding for every task, so a missing row
        // fails the check.
        val values = db.rawQuery(STORED_TOTALS_SQL, arrayOf(task)).use { c -> check(c.moveToFirst()); LongArray(7) { c.getLong(it) } }
        // pending_files is reported only for Images and Videos tasks, because other modes never
        // inspect content.
        ScanTaskSummary(ScanTaskId(task), ScanTaskState.valueOf(it.getString(1)), ScanStats(
            it.getLong(7), it.getLong(8), it.getLong(9),
            count(db, "SELECT COUNT(*) FROM directory_queue WHERE task=? AND state='DONE'", task),
            count(db, "SELECT COUNT(*) FROM directory_queue WHERE task=? AND state IN ('PENDING','RUNNING')", task),
            values[0], count(db, "SELECT COUNT(*) FROM issues WHERE task=? AND resolved=0", task),
            count(db, "SELECT COUNT(*) FROM directory_queue WHERE task=? AND state='DONE' AND returned_count=0", task),
            values[1], if (mode in listOf(ScanMode.Images, ScanMode.Videos)) values[2] else 0,
            values[3], values[4], values[5], values[6],
        ), ScanCheckpoint(it.getLong(2), current, it.getLong(6)), it.getString(3)?.let(ScanInterruption::valueOf),
            it.getInt(10) == 1, it.getLong(4), it.getLong(5), true, mode,
            activeWorkers = running.toInt(),
            activeEnumerators = count(db, "SELECT COUNT(*) FROM directory_queue WHERE task=? AND state='RUNNING'", task).toInt(),
            hasExclusiveContent = running > 0,
            progress = ScanProgress(writingResults = running > 0),
        )
    } } }

    /**
     * Cuts the job's source off for this task and moves its pending and running directories to
     * BLOCKED. The issue is recorded at source scope against the source root, and begin() resolves
     * it. Returns the row id from the issue insert.
     */
    @Synchronized fun isolateContentSource(j: ContentJob, reason: ScanInterruption): Long = transaction { db ->
        db.update("task_sources", values("blocked" to reason.name), "task=? AND source=?", arrayOf(j.task, j.source.id))
        // RUNNING rows are included as well, so an enumerator still working on this source can no
        // longer finish its directory as done.
        db.execSQL("UPDATE directory_queue SET state='BLOCKED' WHERE task=? AND source=? AND state IN ('PENDING','RUNNING')", arrayOf(j.task, j.source.id))
        // REPLACE on the issue key updates an existing source issue for the same code instead of
        // failing.
        db.insertWithOnConflict("issues", null, values("task" to j.task, "source" to j.source.id, "document" to j.source.root, "code" to reason.name, "scope" to "source", "resolved" to false, "at" to System.currentTimeMillis()), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Builds a content job from a batch just stored. It skips directories and rows with issues,
     * keeps only entries still Pending, and changes no state.
     */
    @Synchronized fun pendingBatch(j: DirectoryJob, rows: List<NativeEntry>): ContentJob =
        ContentJob(j.task, j.source, j.generation, rows.filterNot { it.directory || it.issue != null }.mapNotNull {
            val id = stableId(j.task, j.source.id, it.document)
            readableDatabase.rawQuery("SELECT inspection FROM entries WHERE id=?", arrayOf(id)).use { c ->
                if (c.moveToFirst() && c.getString(0) == "Pending") ContentItem(id, it.document, it.size, it.modified) else null
            }
        })

    /**
     * Returns null for tasks not in Images or Videos mode and when no eligible file is left. Entry
     * state is left unchanged here.
     */
    @Synchronized fun nextContent(task: String) = transaction { db ->
        if (count(db, "SELECT COUNT(*) FROM tasks WHERE id=? AND mode IN ('Images','Videos')", task) == 0L) null else {
            // Picks the source of the earliest pending file among unblocked sources, so each job
            // holds files from one source.
            val head = db.rawQuery("SELECT e.source,t.generation FROM entries e JOIN tasks t ON t.id=e.task JOIN task_sources s ON s.task=e.task AND s.source=e.source WHERE e.task=? AND e.inspection='Pending' AND e.is_dir=0 AND e.issue IS NULL AND s.blocked IS NULL ORDER BY e.sequence LIMIT 1", arrayOf(task)).use {
                if (it.moveToFirst()) Pair(it.getString(0), it.getLong(1)) else null
            } ?: return@transaction null
            // At most 32 files, oldest first, from that one source.
            val entries = db.rawQuery("SELECT id,document,size,modified FROM entries WHERE task=? AND source=? AND inspection='Pending' AND is_dir=0 AND issue IS NULL ORDER BY sequence LIMIT 32", arrayOf(task, head.first)).use {
                generateSequence { if (it.moveToNext()) ContentItem(it.getString(0), it.getString(1), if (it.isNull(2)) null else it.getLong(2), if (it.isNull(3)) null else it.getLong(3)) else null }.toList()
            }
            // Keep the batch within the estimated IPC size budget.
            var used = 0; val bounded = entries.takeWhile {
                // Each item costs two bytes per character of id and document plus 128. Example: a
                // 36-character id and a 1000-character document cost 2200, so 21 items fit (46200)
                // and the 22nd (48400) is cut off.
                used += it.id.length * 2 + it.document.length * 2 + 128
                used <= 48_000
            }
            // If even the first item is over budget, check throws and the transaction rolls back.
            check(bounded.isNotEmpty()) { "Content IPC row exceeds budget" }
            // The second element of head is the task's generation, which fences this job.
            ContentJob(task, nativeSource(db, head.first)!!, head.second, bounded)
        }
    }

    /**
     * The same test batch() uses: the job's generation must be current and the task must be
     * CheckingAccess or Running.
     */
    private fun contentFence(db: SQLiteDatabase, j: ContentJob) =
        count(db, "SELECT COUNT(*) FROM tasks WHERE id=? AND generation=? AND state IN ('CheckingAccess','Running')", j.task, j.generation.toString()) == 1L
    /**
     * Moves the task from CheckingAccess to Running when the job is still current; returns the
     * fence result.
     */
    @Synchronized fun contentStarted(j: ContentJob) = transaction { db ->
        contentFence(db, j).also { if (it) setState(db, j.task, ScanTaskState.Running) }
    }

    /**
     * A read-only check before one item is processed: the job is current and the id belongs to it.
     */
    @Synchronized fun contentBegin(j: ContentJob, id: String) = background().let {
        contentFence(readableDatabase, j) && j.items.any { it.id == id }
    }

    /**
     * Writes between 1 and 8 results with distinct ids in one transaction. Each result is stored
     * as a video result if it has one, otherwise as an image result.
     */
    @Synchronized fun contentResults(j: ContentJob, results: List<ContentResult>): Boolean = transaction { db ->
        require(results.isNotEmpty() && results.size <= 8)
        require(results.map(ContentResult::id).distinct().size == results.size)
        // The fence is checked before membership, so a stale job gets false rather than an
        // exception.
        if (!contentFence(db, j)) return@transaction false
        require(results.all { result -> j.items.any { it.id == result.id } })
        // An image-less result with no video result makes image!! throw, which rolls back the
        // whole batch.
        results.forEach { result -> result.video?.let { writeVideoResult(db, j, result.id, it, touch = false) }
            ?: writeImageResult(db, j, result.id, result.image!!, touch = false) }
        // The heartbeat is touched once per batch instead of once per result.
        db.touchContentTask(j.task)
        true
    }

    /**
     * Returns false, writing nothing, when the fence fails or the id is not in the job.
     */
    @Synchronized fun contentResult(j: ContentJob, id: String, v: ImageInspection) = transaction { db ->
        (contentFence(db, j) && j.items.any { it.id == id }).also { if (it) writeImageResult(db, j, id, v) }
    }

    /**
     * Callers have already checked that the id is in the job, which first() depends on.
     */
    private fun writeImageResult(db: SQLiteDatabase, j: ContentJob, id: String, v: ImageInspection, touch: Boolean = true) {
        val document = j.items.first { it.id == id }.document
        // The task condition keeps a job from writing entries of another task. The triggers move
        // the entry's counts in task_content_totals.
        db.update("entries", values("inspection" to if (v.failure == null) "Checked" else "Failed", "image" to ImageRecord.encode(v), "image_candidate" to v.imageCandidate, "inspected_bytes" to v.bytesRead), "id=? AND task=?", arrayOf(id, j.task))
        // Earlier content issues for the document are resolved first, so only the latest failure
        // stays open.
        db.update("issues", values("resolved" to true), "task=? AND source=? AND document=? AND scope='content'", arrayOf(j.task, j.source.id, document))
        v.failure?.let {
            db.insertWithOnConflict("issues", null, values("task" to j.task, "source" to j.source.id, "document" to document, "scope" to "content", "code" to it.name, "resolved" to false, "at" to System.currentTimeMillis()), SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Lost permission blocks the source for this task and marks the source itself as needing
        // permission, the same as directoryFailed().
        if (v.failure == ScanInterruption.PermissionLost) {
            db.update("task_sources", values("blocked" to ScanInterruption.PermissionLost.name), "task=? AND source=?", arrayOf(j.task, j.source.id))
            db.update("sources", values("access" to "NeedsPermission"), "id=?", arrayOf(j.source.id))
        }
        // Logs one change event per write, so the log can hold more than one event for the same
        // entry.
        db.insertOrThrow("image_changes", null, values("task" to j.task, "id" to id, "kind" to "entry"))
        if (touch) db.touchContentTask(j.task)
    }

    /**
     * The video form of contentResult, with the same fence and membership check.
     */
    @Synchronized fun videoResult(j: ContentJob, id: String, v: VideoInspection) = transaction { db ->
        (contentFence(db, j) && j.items.any { it.id == id }).also { if (it) writeVideoResult(db, j, id, v) }
    }

    /**
     * Mirrors writeImageResult, but stores the encoded video result and its candidate and track
     * flags, and logs the event as kind 'video'.
     */
    private fun writeVideoResult(db: SQLiteDatabase, j: ContentJob, id: String, v: VideoInspection, touch: Boolean = true) {
        val document = j.items.first { it.id == id }.document
        db.update("entries", values("inspection" to if (v.failure == null) "Checked" else "Failed",
            "video" to VideoRecord.encode(v), "video_candidate" to v.containerCandidate, "video_track" to v.hasVideoTrack,
            "inspected_bytes" to v.bytesRead), "id=? AND task=?", arrayOf(id, j.task))
        db.update("issues", values("resolved" to true), "task=? AND source=? AND document=? AND scope='content'",
            arrayOf(j.task, j.source.id, document))
        v.failure?.let {
            db.insertWithOnConflict("issues", null, values("task" to j.task, "source" to j.source.id, "document" to document,
                "scope" to "content", "code" to it.name, "resolved" to false, "at" to System.currentTimeMillis()), SQLiteDatabase.CONFLICT_REPLACE)
        }
        if (v.failure == ScanInterruption.PermissionLost) {
            db.update("task_sources", values("blocked" to ScanInterruption.PermissionLost.name), "task=? AND source=?", arrayOf(j.task, j.source.id))
            db.update("sources", values("access" to "NeedsPermission"), "id=?", arrayOf(j.source.id))
        }
        db.insertOrThrow("image_changes", null, values("task" to j.task, "id" to id, "kind" to "video"))
        if (touch) db.touchContentTask(j.task)
    }

    /**
     * Refreshes both heartbeat and updated after content writes.
     */
    private fun SQLiteDatabase.touchContentTask(task: String) {
        val now = System.currentTimeMillis(); update("tasks", values("heartbeat" to now, "updated" to now), "id=?", arrayOf(task))
    }
    fun contentFailure(j: ContentJob, id: String, reason: ScanInterruption) {
        if (summary(j.task)?.mode == ScanMode.Videos) videoResult(j, id, VideoInspection(VideoFormat.Unknown,
            StructureStatus.ReadFailed, VideoEvidence.Unknown, null, null, null, null, false, 0, null, reason, null))
        else contentResult(j, id, ImageInspection(ImageFormat.Unknown, StructureStatus.ReadFailed, null,
            null, 0, null, PreviewStatus.NotAttempted, reason, null, null, null))
    }

    /**
     * Returns the source tree and document for an entry without an issue, or null if there is no
     * such entry.
     */
    @Synchronized fun nativeResource(resourceId: String) = background().let { readableDatabase.rawQuery(
        "SELECT s.tree,e.document FROM entries e JOIN sources s ON e.source=s.id WHERE e.id=? AND e.issue IS NULL",
        arrayOf(resourceId),
    ).use { if (it.moveToFirst()) Uri.parse(it.getString(0)) to it.getString(1) else null } }

    /**
     * Newest tasks first, with id breaking ties in created time; limit must be 1 to 100.
     */
    @Synchronized fun recent(limit: Int): List<ScanTaskSummary> = background().let { require(limit in 1..100)
        readableDatabase.rawQuery("SELECT id FROM tasks ORDER BY created DESC,id DESC LIMIT ?", arrayOf(limit.toString())).use {
            // summary() is called while this method holds the lock; JVM monitors are re-entrant,
            // so this does not block. mapNotNull drops tasks that vanish between the two reads.
            generateSequence { if (it.moveToNext()) it else null }.mapNotNull { row -> summary(row.getString(0)) }.toList()
        } }

    /**
     * Keyset paging over entries by sequence.
     */
    @Synchronized fun page(q: ScanPageQuery): ScanEntryPage = background().let { readableDatabase.run {
        // Without a caller-supplied upper bound, the current maximum sequence is used. Entries
        // added later stay off every page that reuses the returned bound.
        val upper = q.upperSequence ?: count(this, "SELECT COALESCE(MAX(sequence),0) FROM entries WHERE task=?", q.taskId.value)
        // limit+1 rows are fetched only to learn whether another page exists. onlyProblems keeps
        // failed inspections and entries with an issue.
        val entries = rawQuery("SELECT id,sequence,source,document,name,is_dir,size,modified,observed,issue,inspection,image,video FROM entries WHERE task=? AND sequence>? AND sequence<=? ${if (q.onlyProblems) "AND (inspection='Failed' OR issue IS NOT NULL)" else ""} ORDER BY sequence LIMIT ?", arrayOf(q.taskId.value, q.afterSequence.toString(), upper.toString(), (q.limit + 1).toString())).use { c ->
            generateSequence { if (c.moveToNext()) ScanEntry(c.getString(0), c.getLong(1), ScanSourceId(c.getString(2)), c.getString(0), c.getString(4), c.getInt(5) == 1, if (c.isNull(6)) null else c.getLong(6), if (c.isNull(7)) null else c.getLong(7), c.getLong(8), ContentInspection.valueOf(c.getString(10)), c.getString(9)?.let(ScanInterruption::valueOf), c.getString(11)?.let(ImageRecord::decode), c.getString(12)?.let(VideoRecord::decode)) else null }.toList()
        }
        // The next cursor is the sequence of the last row returned. Example: limit 50 with 51 rows
        // found returns 50 rows and the sequence of the 50th.
        ScanEntryPage(entries.take(q.limit), upper, if (entries.size > q.limit) entries[q.limit - 1].sequence else null)
    } }
    /**
     * Queries reading content totals; both give the seven values in the same order.
     */
    companion object {
        /**
         * Reads the trigger-kept totals row for one task.
         */
        const val STORED_TOTALS_SQL = "SELECT checked,image_candidates,pending_files,failed,inspected_bytes,video_candidates,video_tracks FROM task_content_totals WHERE task=?"
        /**
         * Works out the same seven values directly from the entries table, so it can be compared
         * with the stored row.
         */
        const val CONTENT_TOTALS_SQL = "SELECT COALESCE(SUM(inspection='Checked'),0),COALESCE(SUM(image_candidate=1),0),COALESCE(SUM(is_dir=0 AND inspection IN ('Pending','Running')),0),COALESCE(SUM(inspection='Failed'),0),COALESCE(SUM(inspected_bytes),0),COALESCE(SUM(video_candidate=1),0),COALESCE(SUM(video_track=1),0) FROM entries WHERE task=?"
    }
}
