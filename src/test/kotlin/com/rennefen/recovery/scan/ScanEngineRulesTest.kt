package com.rennefen.recovery.scan

import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanPageQuery
import com.rennefen.recovery.core.recovery.ScanRequest
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.recovery.AndroidScanTasks
import com.rennefen.recovery.recovery.DirectoryJob
import com.rennefen.recovery.recovery.NativeEntry
import com.rennefen.recovery.recovery.NativeSource
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.DupParcelFileDescriptor
import com.rennefen.recovery.testing.ScanHost
import com.rennefen.recovery.testing.SeekingOs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess

/** The scan engine's recovery rules (engine.md §2): lost process, leftover worker, generation fences, checkpoints. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SeekingOs::class, DupParcelFileDescriptor::class])
class ScanEngineRulesTest {
    private val dcim get() = File(Environment.getExternalStorageDirectory(), "DCIM")

    @Before fun host() {
        AndroidHost.installProviders()
        ScanHost.newProcess()
        ScanHost.installExternalStorage()
        ScanHost.photo(File(dcim, "IMG_1.jpg"), "2021:05:06 07:08:09", null)
        ScanHost.photo(File(dcim, "IMG_2.jpg"), "2022:01:02 03:04:05", null)
        ScanHost.photo(File(dcim, "Later/IMG_3.jpg"), "2023:03:03 03:03:03", null)
    }

    private fun runUntil(done: () -> Boolean) = ScanHost.runUntil(null, { "${runBlocking { AndroidScanTasks.get(AndroidHost.app).recentTasks(1) }}" }, done)

    private fun summary(id: ScanTaskId) = runBlocking { AndroidScanTasks.get(AndroidHost.app).observeTask(id).first()!! }

    private fun start(id: ScanTaskId, action: ScanAction) {
        assertTrue(runBlocking { AndroidScanTasks.get(AndroidHost.app).command(id, action) }.accepted)
        runUntil { ScanHost.scanServiceRequested() }
        AndroidHost.runStartedServices()
    }

    /** Grants and registers the DCIM tree, then starts an image scan of it, [request] by name. */
    private fun startDcimScan(request: String): Pair<ScanSourceId, ScanTaskId> {
        val tree = ScanHost.tree("DCIM")
        AndroidHost.app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val tasks = AndroidScanTasks.get(AndroidHost.app)
        val source = runBlocking { tasks.registerGrantedTree(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val id = runBlocking { tasks.create(ScanRequest(request, listOf(source), ScanMode.Images)) }
        start(id, ScanAction.Start)
        return source to id
    }

    @Test
    fun lostProcessLeavesAWorkerThenTheTaskResumesFromItsCheckpointBehindAGenerationFence() {
        ScanHost.hold("Later")
        val (source, id) = startDcimScan("rules-1")
        // The root folder is done; "Later" is being listed when the app process is lost.
        runUntil { summary(id).stats.contentChecked == 2L }
        val lost = summary(id).checkpoint.generation

        ScanHost.loseProcess(workerPid = 4242)
        // The new process kills the leftover worker; while the system still lists it, starts stay blocked.
        runUntil { summary(id).state == ScanTaskState.Interrupted }
        assertEquals(ScanInterruption.ProcessEnded, summary(id).interruption)
        assertTrue(ShadowProcess.wasKilled(4242))
        val refused = runBlocking { AndroidScanTasks.get(AndroidHost.app).command(id, ScanAction.Resume) }
        assertFalse(refused.accepted)
        assertEquals("Worker termination unconfirmed", refused.reason)

        ScanHost.endWorker()
        ScanHost.open("Later")
        start(id, ScanAction.Resume)
        runUntil { summary(id).state == ScanTaskState.Completed }
        val done = summary(id)
        assertEquals(lost + 1, done.checkpoint.generation)
        // The finished root folder and its checked photos are kept, not listed or inspected twice.
        assertEquals(2L, done.stats.directoriesCompleted)
        assertEquals(4L, done.stats.enumeratedEntries)
        assertEquals(3L, done.stats.contentChecked)
        assertEquals(3L, done.stats.imageCandidates)

        // A directory job handed out before the restart is fenced off by its old generation.
        val stale = DirectoryJob(id.value, NativeSource(source.value, ScanHost.tree("DCIM").toString(), "primary:DCIM", false, 1, false), "primary:DCIM/Later", lost, 0)
        val db = AndroidScanTasks.get(AndroidHost.app).engine.db
        assertFalse(runBlocking(Dispatchers.IO) { db.batch(stale, listOf(NativeEntry("primary:DCIM/Later/x.jpg", "x.jpg", "image/jpeg", false, 10, 1, null))) })
        assertEquals(4L, summary(id).stats.enumeratedEntries)
    }

    @Test
    fun aHangingReadTimesOutThatFileAloneAndItsGroupIsStillChecked() {
        ScanHost.hold("IMG_2.jpg")
        val (_, id) = startDcimScan("rules-2")
        // IMG_2's read hangs after IMG_1, in the same group, was read; 20 s on, IMG_2 alone is timed out.
        runUntil { "IMG_2.jpg" in ScanHost.waiting }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // The scan ends as partial: one file could not be read.
        runUntil { summary(id).state == ScanTaskState.Partial }
        ScanHost.open("IMG_2.jpg")
        val files = runBlocking { AndroidScanTasks.get(AndroidHost.app).page(ScanPageQuery(id)) }.entries.filterNot { it.isDirectory }.associateBy { it.displayName }
        assertEquals(ScanInterruption.ContentTimeout, files.getValue("IMG_2.jpg").image?.failure)
        assertEquals(null, files.getValue("IMG_1.jpg").image?.failure)
        assertEquals(2L, summary(id).stats.imageCandidates)
    }
}
