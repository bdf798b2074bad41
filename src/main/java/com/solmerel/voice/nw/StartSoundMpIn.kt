/*
 * Effect task action that only starts playback. It plays the ringtone at the shared sample rate
 * and switches the button to the play image. Stop and save do nothing.
 */
package com.solmerel.voice.nw

import android.widget.ImageView
import com.evreno.R
import com.evreno.activities.MainActivity

class StartSoundMpIn(private val activity: EffectActivity) : EffectActivity.WorkTaskFmod.MpIn {
    override fun stop() {}
    override fun start() {
        activity.fmodStartPlay(activity.ringtone!!.pathSong, MainActivity.mSampleRate.toFloat())
        activity.runOnUiThread {
            activity.findViewById<ImageView>(R.id.playStopBtn)
                .setImageResource(R.drawable.play_edit_btn)
        }
    }

    override fun save() {}
}
