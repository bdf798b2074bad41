/*
 * Converts between dp and pixels using the display's logical density, rounding to the nearest
 * whole number.
 */
package com.evreno.helpers

import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToInt

class PixelUtil {


    companion object {

        private fun getPixelScaleFactor(context: Context): Float {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            // Uses the logical density; at a density of 2, 10 dp becomes 20 px.
            return displayMetrics.density
        }

        fun dpToPx(context: Context, dp: Int): Int {
            return (dp * getPixelScaleFactor(context)).roundToInt()
        }

        fun pxToDp(context: Context, px: Int): Int {
            // At density 2, 25 px gives 12.5, which roundToInt rounds up to 13 dp.
            return (px / getPixelScaleFactor(context)).roundToInt()
        }
    }

}
