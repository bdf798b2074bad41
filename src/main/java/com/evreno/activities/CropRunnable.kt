/*
 * Prepares audio for cropping off the UI thread: copies the ringtone to a crop file, decodes it,
 * then posts ApplySoundFileRunnable to the UI thread.
 */
package com.evreno.activities

import com.evreno.custom.soundfile.SoundFile
import com.evreno.helpers.FileManager

class CropRunnable(private val activity: EditSetShareActivity) : Runnable {

    override fun run() {
        val ringtone = this.activity.ringtone ?: throw NullPointerException()
        // File-based ringtones are copied from their path; bundled ones are found by their raw
        // resource's entry name.
        this.activity.cropF = (if (ringtone.fromPath) FileManager.createFileForCrop(this.activity, ringtone.pathSong, true) else FileManager.createFileForCrop(this.activity, this.activity.resources.getResourceEntryName(ringtone.rawSong), false))
        this.activity.mSoundFile = SoundFile.create(this.activity.cropF?.absolutePath, KeepGoingProgressListener)
        this.activity.runOnUiThread(ApplySoundFileRunnable(this.activity))
    }
}
