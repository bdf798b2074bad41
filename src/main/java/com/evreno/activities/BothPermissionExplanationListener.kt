/*
 * Dialog click listener with an empty body; a press triggers no extra action.
 */
package com.evreno.activities

import android.content.DialogInterface

object BothPermissionExplanationListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
