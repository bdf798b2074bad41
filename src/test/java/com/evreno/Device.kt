package com.evreno

import android.Manifest
import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** The host facts a device and its user give the app: permissions, media facts read from the WAV files, a microphone. */
object Device {

    fun setUp(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(millis(app, source(it)), 0) }
        ShadowAudioRecord.setSource(Microphone())
    }

    /** MediaMetadataRetriever's duration of a WAV file, as the device would read it. */
    fun knowFile(app: Application, path: String) {
        val ms = millis(app, path).toString()
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, ms)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)), MediaMetadataRetriever.METADATA_KEY_DURATION, ms)
    }

    private fun source(ds: DataSource): String =
        DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String

    /** Length in ms of a WAV file, or of a raw resource given as android.resource://package/id. */
    fun millis(app: Application, source: String): Int {
        val input: InputStream = if (source.startsWith("android.resource:"))
            app.resources.openRawResource(Uri.parse(source).lastPathSegment!!.toInt()) else File(source).inputStream()
        input.use {
            val b = ByteBuffer.wrap(it.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            var byteRate = 0
            while (pos + 8 <= b.limit()) {
                val id = String(b.array(), pos, 4)
                val size = b.getInt(pos + 4)
                if (id == "fmt ") byteRate = b.getInt(pos + 16)
                if (id == "data") return (minOf(size, b.limit() - pos - 8).toLong() * 1000 / byteRate).toInt()
                pos += 8 + size + (size and 1)
            }
            return 0
        }
    }

    /** A microphone hearing a 440 Hz tone, in real time at 44100 Hz mono 16 bit. */
    class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var n = 0L
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes * 1000L / 88200)
            for (i in 0 until sizeInBytes / 2) {
                val v = (sin(2 * Math.PI * 440 * n++ / 44100) * 8000).toInt()
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            return sizeInBytes / 2 * 2
        }
    }
}
