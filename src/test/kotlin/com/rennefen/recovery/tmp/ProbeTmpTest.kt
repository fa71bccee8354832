package com.rennefen.recovery.tmp

import android.provider.DocumentsContract
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.ResultsHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProbeTmpTest {
    @Test fun probe() {
        ResultsHost.freshProcess(); ResultsHost.installStorage()
        ResultsHost.photo("a.jpg", 1_709_294_400_000L)
        val tree = ResultsHost.tree
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:DCIM")
        println("URI $children")
        try {
            val c = AndroidHost.app.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
            println("CURSOR $c ${c?.count}")
        } catch (e: Throwable) { e.printStackTrace(System.out) }
        try {
            val fd = AndroidHost.app.contentResolver.openFileDescriptor(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/a.jpg"), "r")
            println("FD $fd ${fd?.statSize}")
            val dup = android.os.ParcelFileDescriptor.dup(fd!!.fileDescriptor)
            println("DUP $dup")
            android.system.Os.lseek(dup.fileDescriptor, 0, android.system.OsConstants.SEEK_CUR)
            println("LSEEK ok")
            val input = com.rennefen.recovery.recovery.FdVideoInput(fd, 767)
            println("INPUT ${input.seekable}")
            val fd2 = AndroidHost.app.contentResolver.openFileDescriptor(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/a.jpg"), "r")!!
            val positional = com.rennefen.recovery.recovery.FdVideoInput(fd2, 767)
            val insp = com.rennefen.recovery.recovery.CountedStream(android.os.ParcelFileDescriptor.AutoCloseInputStream(fd2), kotlin.jvm.internal.Ref.LongRef()).use { counted ->
                com.rennefen.recovery.recovery.inspect.DiscoveryProbe.inspect(com.rennefen.recovery.recovery.BoundedStream(counted), cancelled = {})
            }
            println("INSP $insp")
            println("DATE " + runCatching { com.rennefen.recovery.recovery.inspect.PhotoDateProbe.inspect(positional) })
            val buf = ByteArray(16); println("READ " + input.readAt(0, buf, 0, 16) + " " + buf.toList())
        } catch (e: Throwable) { e.printStackTrace(System.out) }
    }
}
