package com.evreno.helpers

import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToInt

class PixelUtil {


    companion object {

        private fun getPixelScaleFactor(context: Context): Float {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            // Uses physical horizontal dpi over 160; at an xdpi of 320, 10 dp becomes 20 px.
            return displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        }

        fun dpToPx(context: Context, dp: Int): Int {
            return (dp * getPixelScaleFactor(context)).roundToInt()
        }

        fun pxToDp(context: Context, px: Int): Int {
            return (px / getPixelScaleFactor(context)).roundToInt()
        }
    }

}
