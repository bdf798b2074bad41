/*
 * Progress listener that ignores the reported fraction and returns true on every call.
 */
package com.solmerel.voice.nw

import com.evreno.custom.soundfile.SoundFile

internal object DoForCropProgressListener : SoundFile.ProgressListener {
    override fun reportProgress(fractionComplete: Double): Boolean {
        return true
    }
}
