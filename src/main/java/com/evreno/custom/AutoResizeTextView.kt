/*
 * Text view that chooses its own font size on every layout, so that the text fits the space inside
 * its compound padding. Each pass starts again from the size set at creation, so shorter text can
 * grow back up to that size. Changing the text requests a new layout, and the layout measures
 * candidate sizes with StaticLayout before any size is applied.
 */
package com.evreno.custom

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

/**
 * On every layout, steps the text size down from the size the view was created with, one pixel at
 * a time, until the text fits its box.
 */
class AutoResizeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Captured once, in the constructor, after the attributes have set the size; no later pass
     * goes above it.
     */
    private val maxSize: Float = textSize

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Forces onLayout to run again, because a new text may need a different size even when the
        // view's bounds stay the same.
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val w = right - left - compoundPaddingLeft - compoundPaddingRight
        val h = bottom - top - compoundPaddingTop - compoundPaddingBottom
        if (w <= 0 || h <= 0 || text.isEmpty()) return
        // A copy, so the trial sizes never touch the paint the view draws with.
        val p = TextPaint(paint)
        var size = maxSize
        while (size > 1) {
            p.textSize = size
            val l = StaticLayout(text, p, w, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
            // maxLines caps the line count as well as the height; if nothing fits, the loop stops
            // at size 1.
            if (l.height <= h && l.lineCount <= maxLines) break
            size--
        }
        // setTextSize requests another layout, so calling it only when the size changes keeps this
        // from looping: a 40 px view whose text fits at 32 px is set once, and the next pass ends
        // at 32 again and sets nothing.
        if (size != textSize) setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
