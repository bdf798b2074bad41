package com.evreno.custom.rangeseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * Two thumbs on a line pick a part of the range min..max. Positions are kept as fractions of the
 * line (0..1); the listener gets them as whole values of the range.
 */
class RangeSeekBar<T : Number> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var absoluteMin = 0.0
    private var absoluteMax = 100.0
    private var normalizedMin = 0.0
    private var normalizedMax = 1.0
    // Which thumb the finger holds: true the lower one, false the upper one, null none.
    private var pressedMin: Boolean? = null
    private var listener: OnRangeSeekBarChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 12 * resources.displayMetrics.density

    /**
     * Takes Number rather than T, so it can be called through RangeSeekBar<*>.
     */
    fun setRangeValues(min: Number, max: Number) {
        absoluteMin = min.toDouble()
        absoluteMax = max.toDouble()
        resetNormalized()
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener) {
        this.listener = listener
    }

    /**
     * Selects the whole range again without telling the listener.
     */
    fun resetNormalized() {
        normalizedMin = 0.0
        normalizedMax = 1.0
        invalidate()
    }

    private fun value(normalized: Double): Int = (absoluteMin + normalized * (absoluteMax - absoluteMin)).roundToInt()

    private fun toScreen(normalized: Double): Float = (radius + normalized * (width - 2 * radius)).toFloat()

    private fun toNormalized(x: Float): Double = ((x - radius) / (width - 2 * radius)).toDouble().coerceIn(0.0, 1.0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((radius * 3).toInt(), heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = toNormalized(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb; when both sit at one place, the one that can move towards the
                // middle.
                val middle = (normalizedMin + normalizedMax) / 2
                pressedMin = x < middle || (x == middle && middle >= 0.5)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val min = pressedMin ?: return true
                if (min) normalizedMin = x.coerceAtMost(normalizedMax) else normalizedMax = x.coerceAtLeast(normalizedMin)
                val up = event.actionMasked == MotionEvent.ACTION_UP
                if (up) pressedMin = null
                invalidate()
                listener?.onRangeSeekBarValuesChanged(this, value(normalizedMin), value(normalizedMax), !up)
            }
            MotionEvent.ACTION_CANCEL -> pressedMin = null
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.strokeWidth = radius / 3
        paint.color = Color.LTGRAY
        canvas.drawLine(radius, y, width - radius, y, paint)
        paint.color = 0xFF2196F3.toInt()
        canvas.drawLine(toScreen(normalizedMin), y, toScreen(normalizedMax), y, paint)
        canvas.drawCircle(toScreen(normalizedMin), y, radius, paint)
        canvas.drawCircle(toScreen(normalizedMax), y, radius, paint)
    }

    interface OnRangeSeekBarChangeListener {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<*>, minValue: Int, maxValue: Int, move: Boolean)
    }
}
