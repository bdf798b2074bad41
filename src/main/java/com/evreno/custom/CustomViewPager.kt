/*
 * A ViewPager whose swiping is switched on or off for every instance at once through one companion
 * flag; while it is off, touches are neither intercepted nor handled, so the pages stay put.
 */
package com.evreno.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    companion object {
        // Shared by all CustomViewPager instances and not reset per pager, so it stays off until
        // setSwipe(true).
        private var swipe: Boolean = true
        fun setSwipe(can: Boolean) {
            swipe = can
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (swipe) super.onTouchEvent(ev) else false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (swipe) super.onInterceptTouchEvent(ev) else false
    }
}
