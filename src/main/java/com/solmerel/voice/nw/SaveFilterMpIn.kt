/*
 * Effect task actions with three parts. Stop halts playback and shows the stop image. Start plays
 * the ringtone at the shared sample rate and shows the play image. Save renders the effect into a
 * new WAV file.
 */
package com.solmerel.voice.nw

import android.widget.ImageView
import com.evreno.R
import com.evreno.activities.MainActivity
import com.evreno.helpers.FileManager

class SaveFilterMpIn(private val activity: EffectActivity) : EffectActivity.WorkTaskFmod.MpIn {
    override fun stop() {
        activity.fmodStopPlay()
        // The button image is changed through runOnUiThread, so this works when called off the UI
        // thread.
        activity.runOnUiThread {
            activity.findViewById<ImageView>(R.id.playStopBtn)
                .setImageResource(R.drawable.stop_edit_btn)
        }
    }

    override fun start() {
        // The sample rate is MainActivity.mSampleRate, which DoForCropRunnable sets after
        // decoding, converted to float.
        activity.fmodStartPlay(activity.ringtone!!.pathSong, MainActivity.mSampleRate.toFloat())
        activity.runOnUiThread {
            activity.findViewById<ImageView>(R.id.playStopBtn)
                .setImageResource(R.drawable.play_edit_btn)
        }
    }

    override fun save() {
        // Each save creates a new WAV file and stores it in renderPath before the effect is written
        // there.
        activity.renderPath = FileManager.createWavFileCrop(activity, activity.ringtone!!.name)
        activity.fmodSaveEffect(activity.ringtone!!.pathSong, activity.renderPath, MainActivity.mSampleRate.toFloat())
    }
}
