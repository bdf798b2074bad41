/*
 * Dialog click listener that takes no action for any button pressed.
 */
package com.solmerel.voice.nw

import android.content.DialogInterface

internal object BackPressedClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
