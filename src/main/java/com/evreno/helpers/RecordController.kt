/*
 * Records microphone audio to a timestamped file in the Ringtones/<app name>/tmp directory of
 * external storage, capped at thirty seconds. init must run before each recording: it replaces the
 * MediaRecorder, picks the output path and configures it; startRec then prepares and starts it,
 * and stopRec or the max-duration callback ends it. The state flag records whether a recording is
 * running, so stopRec only stops a recorder that actually started.
 */
package com.evreno.helpers

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.evreno.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class RecordController(private val context: Context, private val listener: RecordListener) {
    private var recorder: MediaRecorder = MediaRecorder()
    private var output: String? = null
    private var state: Boolean = false

    private fun createFile(): String {
        createDir()
        val date = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val root = Environment.getExternalStorageDirectory()
        val filePath =
            root.absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) + File.separator + "tmp" + File.separator + "record_$date.wav"
        val file = File(filePath)
        return file.absolutePath
    }

    private fun createDir() {
        val root = Environment.getExternalStorageDirectory()
        val path = root.absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) + File.separator + "tmp"
        val targetDirectoy = File(path)
        if (!targetDirectoy.exists()) {
            targetDirectoy.mkdirs()
        }
    }

    fun init() {
        // The previous recorder is released before being replaced, so calling init again for a new
        // take does not leave it holding the microphone.
        recorder.release()
        recorder = MediaRecorder()
        output = createFile()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
        recorder.setAudioSamplingRate(96000)
        recorder.setAudioEncodingBitRate(160000)
        recorder.setOutputFile(output)
        // 30000 ms, so recording stops itself after 30 seconds and reports through the info
        // listener set in startRec.
        recorder.setMaxDuration(30000)
    }

    fun startRec() {
        try {
            recorder.prepare()
            recorder.start()
            recorder.setOnInfoListener(object : MediaRecorder.OnInfoListener {
                override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        listener.maxDuration()
                        // state is cleared here so a later stopRec does not call stop on the
                        // already released recorder.
                        recorder.release()
                        state = false
                    }
                }
            })
            state = true
        } catch (exception: Exception) {
            Log.d("exceptionnew", exception.toString())
            // state is never set to true on this path, so a following stopRec does nothing.
            recorder.release()
        }
    }

    fun stopRec() {
        if (state) {
            // stop() throws when no audio was captured yet; the recorder is released either way.
            try {
                recorder.stop()
            } catch (exception: RuntimeException) {
                Log.d("exceptionnew", exception.toString())
            }
            recorder.release()
            state = false
        }
    }

    fun getFile(): File {
        // Relies on init having set output to a plain file path.
        return File(Uri.parse(output).path!!)
    }

    interface RecordListener {
        fun maxDuration()
    }

}
