/*
 * Progress listener that ignores the reported fraction and returns true on every report.
 */
package com.evreno.activities

import com.evreno.custom.soundfile.SoundFile

object KeepGoingProgressListener : SoundFile.ProgressListener {

    override fun reportProgress(fractionComplete: Double): Boolean {
        return true
    }

}
