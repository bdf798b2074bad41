package com.evreno.custom.soundfile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A 16-bit PCM WAV file read into memory. Its samples (channels interleaved) are counted in frames
 * of samplesPerFrame samples per channel; the last frame may be short.
 */
class SoundFile private constructor(val sampleRate: Int, private val channels: Int, private val samples: ShortArray) {

    val samplesPerFrame: Int = 1024
    private val numSamples: Int = samples.size / channels
    val numFrames: Int = (numSamples + samplesPerFrame - 1) / samplesPerFrame

    /**
     * There is no encoder here, so this writes the same WAV file as WriteWAVFile.
     */
    fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int) {
        WriteWAVFile(outputFile, startFrame, numFrames)
    }

    /**
     * Writes frames startFrame until startFrame + numFrames (cut to the file's end) as a WAV file.
     */
    fun WriteWAVFile(outputFile: File?, startFrame: Int, numFrames: Int) {
        val start = (startFrame * samplesPerFrame).coerceIn(0, numSamples) * channels
        val end = ((startFrame + numFrames) * samplesPerFrame).coerceIn(0, numSamples) * channels
        val size = (end - start).coerceAtLeast(0) * 2
        val out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(sampleRate).putInt(sampleRate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(size)
        out.asShortBuffer().put(samples, start, size / 2)
        FileOutputStream(outputFile!!).use { it.write(out.array()) }
    }

    interface ProgressListener {
        /**
         * Called as the samples are read; returning false stops reading and create returns null.
         */
        fun reportProgress(fractionComplete: Double): Boolean
    }

    companion object {
        /**
         * Reads a 16-bit PCM WAV file. Returns null when the file is missing or is no such file, or
         * when the listener stops the reading.
         */
        fun create(path: String?, listener: ProgressListener?): SoundFile? {
            return try {
                RandomAccessFile(path ?: return null, "r").use { read(it, listener) }
            } catch (e: IOException) {
                null
            }
        }

        private fun read(f: RandomAccessFile, listener: ProgressListener?): SoundFile? {
            fun id() = String(ByteArray(4).also { f.readFully(it) }, Charsets.US_ASCII)
            fun int() = Integer.reverseBytes(f.readInt())
            fun short() = java.lang.Short.reverseBytes(f.readShort()).toInt()
            if (id() != "RIFF") return null
            int()
            if (id() != "WAVE") return null
            var format = 0
            var channels = 0
            var rate = 0
            var bits = 0
            // Chunks one after another, each padded to an even size; unknown ones are skipped. A file
            // without a data chunk ends in EOFException.
            while (true) {
                val id = id()
                val size = int().toLong() and 0xFFFFFFFFL
                val next = f.filePointer + size + (size and 1)
                if (id == "fmt ") {
                    format = short()
                    channels = short()
                    rate = int()
                    int()
                    short()
                    bits = short()
                } else if (id == "data") {
                    if (format != 1 || bits != 16 || channels < 1) return null
                    // A size past the file's end is cut to it, in whole sample frames.
                    val frameBytes = 2 * channels
                    val bytes = ByteArray((minOf(size, f.length() - f.filePointer) / frameBytes * frameBytes).toInt())
                    var done = 0
                    while (done < bytes.size) {
                        val n = minOf(65536, bytes.size - done)
                        f.readFully(bytes, done, n)
                        done += n
                        if (listener != null && !listener.reportProgress(done.toDouble() / bytes.size)) return null
                    }
                    val samples = ShortArray(bytes.size / 2)
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                    return SoundFile(rate, channels, samples)
                }
                f.seek(next)
            }
        }
    }
}
