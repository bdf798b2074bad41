/*
 * Dialog click listener with an empty body; presses cause no action.
 */
package com.evreno.activities

import android.content.DialogInterface

object ContactsPermissionExplanationListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int){}

}
