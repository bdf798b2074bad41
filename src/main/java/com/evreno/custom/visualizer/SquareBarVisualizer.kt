/*
 * Draws BaseVisualizer's waveform as density vertical bars, each a stack of squares whose count
 * grows with the sample's amplitude. density stays within 16..256, and gap sets the spacing
 * between squares and bars.
 */
package com.evreno.custom.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

class SquareBarVisualizer : BaseVisualizer {

    private var gap: Int = 0
    private var density = 16F

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context) : super(context)

    /**
     * Clamps to 16..256; for example, 8 becomes 16 and 300 becomes 256.
     */
    fun setDensity(den: Float) {
        density = den
        if (density > 256) {
            density = 256f
        } else if (density < 16) {
            density = 16f
        }
    }

    fun setGap(g: Int) {
        gap = g
    }

    override fun init() {
        density = 16F
        gap = 2
        if (paint != null) paint!!.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas?) {
        if (bytes != null) {
            // Each bar is width/density pixels wide, and divisions is the number of samples per
            // bar, e.g. 1024 bytes at density 16 gives 64.
            val barUnit = width / density
            val divisions = bytes!!.size.toFloat() / density
            if (paint != null) paint!!.strokeWidth = barUnit - gap

            var i = 0
            val barCount = density.toInt()
            while (i < barCount) {
                val bytePosition = Math.ceil((divisions * i).toDouble()).toInt()
                // Waveform samples are unsigned 8-bit values read as signed. Silence (128) reads
                // as -128, so the sum is 0, downy equals height and one square is drawn. A signed
                // 0 gives 128, which wraps through toByte to -128, so downy is 0 and the bar gets
                // height+1 units.
                val downy = height + Math.abs(bytes!![bytePosition] + 128).toByte() * height / 128
                val rectsCount = Math.abs(height - downy) + 1
                var j = 0
                var currentUpy = 0
                while (j < rectsCount) {
                    val startx = i * barUnit + barUnit / 2
                    // Square n starts n*(barUnit+gap/2) above the bottom and is barUnit-gap/2
                    // tall, leaving gap pixels between squares; with a stroke width of
                    // barUnit-gap, each comes out close to square.
                    val starty = height.toFloat() - (gap / 2f + barUnit) * currentUpy
                    val stopy = height.toFloat() - (barUnit - gap / 2f + (gap / 2f + barUnit) * currentUpy)
                    canvas?.drawLine(startx, starty, startx, stopy, paint!!)
                    // Each square uses up barUnit pixels of the bar height, at least one, so a bar
                    // narrower than a pixel still ends.
                    j += maxOf(barUnit.toInt(), 1)
                    currentUpy++
                }
                i++
            }
            super.onDraw(canvas)
        }
    }

}
