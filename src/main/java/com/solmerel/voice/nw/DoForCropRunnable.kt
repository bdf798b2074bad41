/*
 * Background job that prepares a crop file from the ringtone path and decodes it into a sound file
 * on the activity. It then closes the progress dialog on the UI thread. It also copies the sample
 * rate and frame counts into shared fields.
 */
package com.solmerel.voice.nw

import android.util.Log
import com.evreno.activities.MainActivity
import com.evreno.custom.soundfile.SoundFile
import com.evreno.helpers.FileManager

internal class DoForCropRunnable(private val activity: EffectActivity) : Runnable {
    override fun run() {
        // Throws if ringtone is null, before any file work starts.
        activity.cropF = FileManager.prepareForCropFromFile(activity, activity.ringtone!!.pathSong)
        activity.mSoundFile = SoundFile.create(activity.cropF?.absolutePath, DoForCropProgressListener)
        // Decoded file info is applied back on the UI thread
        activity.runOnUiThread {
            // The progress dialog may never have been shown, so it is dismissed only when present.
            if (activity.mAlertProgress != null) {
                activity.mAlertProgress!!.dismiss()
            }
            // A failed decode leaves mSoundFile null, and the resulting exception is logged
            // instead of crashing the UI thread.
            try {
                MainActivity.mSampleRate = activity.mSoundFile!!.sampleRate
                activity.mSamplesPerFrame = activity.mSoundFile!!.samplesPerFrame
                activity.mNumberFrames = activity.mSoundFile!!.numFrames
                // End frame equals the frame count, for example 500 frames gives an end frame of
                // 500.
                activity.mEndFrame = activity.mNumberFrames
            } catch (e: Exception) {
                Log.e("exceptionnew", "Error: $e")
            }
        }
    }
}
