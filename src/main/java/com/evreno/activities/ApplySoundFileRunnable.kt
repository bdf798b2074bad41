/*
 * Runs on the UI thread after decoding: closes the progress dialog, then copies the decoded sound
 * file's sample rate and samples per frame into the activity.
 */
package com.evreno.activities

import android.util.Log

class ApplySoundFileRunnable(private val activity: EditSetShareActivity): Runnable {

    override fun run() {
        this.activity.mAlertProgress?.dismiss()
        try {
            // If the sound file is null, the throw is caught and logged, and neither field
            // changes.
            this.activity.mSampleRate = this.activity.mSoundFile?.sampleRate ?: throw NullPointerException()
            this.activity.mSamplesPerFrame = this.activity.mSoundFile?.samplesPerFrame ?: throw NullPointerException()
        } catch (e: Exception) {
            Log.e("exceptionnew", "Error SoundFile: $e")
        }
    }
}
