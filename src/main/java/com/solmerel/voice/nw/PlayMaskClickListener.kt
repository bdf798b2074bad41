package com.solmerel.voice.nw

import android.util.Log
import android.view.View

internal object PlayMaskClickListener : View.OnClickListener {
    /**
     * Only logs, so a click on the view this is set on does nothing else.
     */
    override fun onClick(v: View?) {
        Log.d("exceptionnew", "MASK ON")
    }
}
