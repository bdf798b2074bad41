package com.evreno.activities

import android.content.DialogInterface

// standard on click listener stub
object PermissionExplanationListener : DialogInterface.OnClickListener {

    /**
     * Empty body, so a click runs no code beyond closing the dialog.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
