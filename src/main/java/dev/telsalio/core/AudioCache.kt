/*
 * Keeps one sample file per key in a single directory, with every load and store holding one lock,
 * so within an instance a read never overlaps a write or an eviction. store writes a temporary
 * file, renames it into place, then trims the directory oldest-modified first. load reads the
 * whole file, refreshes its modified time and unpacks the floats.
 */
package dev.telsalio.core

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Finished lines' audio on disk, one file of little-endian Float32 samples per [SpeechCacheKey],
 * named by its [SpeechCacheKey.fileName]. Past [EngineConfig.cacheLimitBytes] the least recently
 * used files are deleted. A file that cannot be read or written counts as not cached.
 */
class AudioCache(
    private val directory: File,
    private val config: EngineConfig = EngineConfig.standard,
) {
    private val lock = Any()

    internal fun load(key: SpeechCacheKey): FloatArray? = synchronized(lock) {
        val file = File(directory, key.fileName)
        try {
            if (!file.isFile) return null
            val bytes = file.readBytes()
            // Reading marks the file as recently used, so eviction spares it.
            file.setLastModified(System.currentTimeMillis())
            // A trailing partial float is ignored: a 10-byte file yields two samples.
            val samples = FloatArray(bytes.size / Float.SIZE_BYTES)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples)
            samples
        } catch (_: IOException) {
            null
        }
    }

    internal fun store(samples: FloatArray, key: SpeechCacheKey) = synchronized(lock) {
        // Empty audio is never cached, so a miss stays a miss.
        if (samples.isEmpty()) return
        try {
            directory.mkdirs()
            val buffer = ByteBuffer.allocate(samples.size * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            buffer.asFloatBuffer().put(samples)
            // Written aside and renamed, so a reader never sees half a file.
            val temporary = File(directory, "${key.fileName}.tmp")
            temporary.writeBytes(buffer.array())
            // If the rename fails, the temporary file is removed and this key stays uncached.
            if (!temporary.renameTo(File(directory, key.fileName))) temporary.delete()
            // Eviction runs after every store, so the directory can exceed the limit only by the
            // file just written.
            evict()
        } catch (_: IOException) {
            Unit
        }
    }

    private fun evict() {
        // Oldest modified first. Leftover temporary files are counted and deleted like any other,
        // and a directory that cannot be listed skips eviction.
        val files = directory.listFiles { file -> file.isFile }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            // With a limit of 100 and files of 40, 50 and 30 bytes, oldest first, the total is
            // 120. Deleting the 40 brings it to 80, and the loop stops.
            if (total <= config.cacheLimitBytes) break
            total -= file.length()
            file.delete()
        }
    }
}
