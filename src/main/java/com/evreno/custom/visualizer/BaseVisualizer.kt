/*
 * Base view that receives an audio session's waveform from Android's Visualizer and redraws each
 * time a capture arrives, leaving the drawing itself to subclasses. The constructors create the
 * Paint before calling the subclass init(), so subclasses can style it there. setPlayer starts
 * capturing, and release stops it and blanks the view.
 */
package com.evreno.custom.visualizer

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View

abstract class BaseVisualizer : View {

    /**
     * Latest waveform capture; it is null before the first capture and after release, and
     * subclasses skip drawing while it is null.
     */
    protected var bytes: ByteArray? = null
    protected var paint: Paint? = null
    private var visualizer: Visualizer? = null

    constructor(context: Context) : super(context, null) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {

        paint = Paint()
        init()
    }

    protected abstract fun init()

    private var color: Int = Color.BLACK
    fun setColor(color: Int) {
        this.color = color
        if (this.paint != null) {
            this.paint!!.color = color
        }
    }

    fun setPlayer(audioSession: Int) {
        visualizer = Visualizer(audioSession)
        if (visualizer != null) {
            // The capture size and listener are set while the Visualizer is disabled, since
            // Android accepts those changes only when capture is off; it is enabled last.
            visualizer!!.enabled = false
        }
        if (visualizer != null) {
            // Index 1 of the range is the largest capture size the device supports, so each
            // waveform holds the most samples.
            visualizer!!.captureSize = Visualizer.getCaptureSizeRange()[1]
        }
        if (visualizer != null) {
            // Asks only for waveform data (true, false) at half the maximum capture rate; each
            // capture replaces bytes and schedules onDraw.
            visualizer!!.setDataCaptureListener(object :
                Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(
                    visualizer: Visualizer?,
                    waveform: ByteArray?,
                    samplingRate: Int
                ) {
                    this@BaseVisualizer.bytes = waveform!!
                    invalidate()
                }

                override fun onFftDataCapture(
                    visualizer: Visualizer?,
                    fft: ByteArray?,
                    samplingRate: Int
                ) {

                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false)
        }
        if (visualizer != null) {
            visualizer!!.enabled = true
        }
    }

    /**
     * Frees the Visualizer's native resources and clears bytes, so the next draw paints nothing.
     */
    fun release() {
        if (visualizer != null) {
            visualizer!!.release()
        }
        this.bytes = null
        invalidate()
    }
}
