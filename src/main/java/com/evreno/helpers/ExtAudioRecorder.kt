package com.evreno.helpers

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Records the microphone as 16-bit mono PCM at 44100 Hz from AudioRecord, written by its own
 * thread into a WAV file whose header gets the real sizes on stop.
 */
class ExtAudioRecorder private constructor() {

    private lateinit var path: String
    private var audioRecord: AudioRecord? = null
    private var writer: RandomAccessFile? = null
    private var thread: Thread? = null
    private var bufferSize = 0
    private var payloadSize = 0
    @Volatile
    private var recording = false

    fun setOutputFile(path: String) {
        this.path = path
    }

    fun prepare() {
        bufferSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        payloadSize = 0
        writer = RandomAccessFile(path, "rw").apply {
            setLength(0)
            write(header(0))
        }
    }

    fun start() {
        val record = audioRecord ?: return
        val out = writer ?: return
        record.startRecording()
        recording = true
        thread = Thread {
            val buffer = ByteArray(bufferSize)
            while (recording) {
                val n = record.read(buffer, 0, buffer.size)
                // A negative count is an error (or the recorder was stopped); 0 means no data yet.
                if (n < 0) break
                if (n == 0) Thread.sleep(10)
                out.write(buffer, 0, n)
                payloadSize += n
            }
        }.apply { start() }
    }

    fun stop() {
        val record = audioRecord ?: return
        recording = false
        record.stop()
        thread?.join()
        thread = null
        writer?.apply {
            seek(0)
            write(header(payloadSize))
            close()
        }
        writer = null
    }

    fun release() {
        audioRecord?.release()
        audioRecord = null
    }

    private fun header(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize).array()

    companion object {
        private const val RATE = 44100

        /**
         * A new recorder on each call; the app records uncompressed WAV only (compressed false).
         */
        fun getInstanse(context: Context?, compressed: Boolean): ExtAudioRecorder {
            return ExtAudioRecorder()
        }
    }
}
