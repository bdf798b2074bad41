/*
 * Dialog click listener with an empty body; a press does nothing else.
 */
package com.evreno.activities

import android.content.DialogInterface

object WritePermissionExplanationListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
