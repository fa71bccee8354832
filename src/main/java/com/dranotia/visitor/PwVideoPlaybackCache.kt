/*
 * Keeps a bounded on-disk cache of sent videos in dranotia-sent-video, each named by the SHA-256
 * of its remote URL. store copies through a temporary file, renames it into place and then prunes
 * the folder. localUrl returns a file URI only for a matching entry and refreshes its timestamp,
 * so pruning treats it as recently used.
 */
package com.dranotia.visitor

import java.io.File
import java.security.MessageDigest

class PwVideoPlaybackCache(root: File, private val maxBytes: Long = 100_000_000) {
  private val directory = File(root, "dranotia-sent-video")

  /**
   * The 32-byte digest becomes 64 lowercase hex characters followed by ".mp4".
   */
  private fun file(remote: String) = File(directory, MessageDigest.getInstance("SHA-256")
    .digest(remote.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } + ".mp4")

  fun localUrl(remote: String, size: Long) = runCatching {
    file(remote).takeIf {
      // The length must equal the expected size and the file must be under seven days old
      // (604,800,000 ms); otherwise the result is null.
      it.isFile && it.canonicalFile.parentFile == directory.canonicalFile &&
        it.length() == size &&
        System.currentTimeMillis() - it.lastModified() < 7L * 24 * 60 * 60 * 1000
    }?.apply { setLastModified(System.currentTimeMillis()) }?.toURI()?.toString()
  }.getOrNull()

  @Synchronized
  fun store(source: File, remote: String, size: Long) {
    var temp: File? = null
    try {
      if (!source.isFile || size <= 0 || size >= PwVideoCompressor.MAX_BYTES || source.length() != size ||
        size > maxBytes
      ) return
      directory.mkdirs()
      // The temporary file sits in the same directory, so the rename stays within one filesystem.
      temp = File.createTempFile("copy-", ".tmp", directory)
      source.copyTo(temp, overwrite = true)
      val destination = file(remote)
      if (!temp.renameTo(destination)) return
      // Restrict read and write access to the owner only.
      destination.setReadable(false, false); destination.setReadable(true, true)
      destination.setWritable(false, false); destination.setWritable(true, true)
      destination.setLastModified(System.currentTimeMillis())
      // Files are walked newest first with a running total, and any file that pushes the total
      // past maxBytes, falls beyond the 20 newest or is seven days old is deleted; with a 100 MB
      // limit, files of 60, 30 and 20 MB give totals of 60, 90 and 110, so the third is deleted.
      directory.listFiles()?.filter { it.isFile && it.extension == "mp4" }
        ?.sortedByDescending { it.lastModified() }
        ?.foldIndexed(0L) { index, total, file ->
          val retained = total + file.length()
          if (retained > maxBytes ||
            index >= 20 ||
            System.currentTimeMillis() - file.lastModified() >= 7L * 24 * 60 * 60 * 1000
          ) file.delete()
          retained
        }
    } catch (_: Exception) {
    } finally {
      // After a successful rename the temporary file no longer exists; on any failure the partial
      // copy is removed here.
      temp?.delete()
    }
  }
}
