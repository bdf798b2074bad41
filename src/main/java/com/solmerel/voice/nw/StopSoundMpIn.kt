/*
 * Effect task action that only stops playback. It halts playback and switches the button to the
 * stop image. Start and save do nothing.
 */
package com.solmerel.voice.nw

import android.widget.ImageView
import com.evreno.R

class StopSoundMpIn(private val activity: EffectActivity) : EffectActivity.WorkTaskFmod.MpIn {
    override fun stop() {
        activity.fmodStopPlay()
        activity.runOnUiThread {
            activity.findViewById<ImageView>(R.id.playStopBtn)
                .setImageResource(R.drawable.stop_edit_btn)
        }
    }

    override fun start() {}
    override fun save() {}
}
