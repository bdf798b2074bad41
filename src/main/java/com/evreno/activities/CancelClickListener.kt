/*
 * Empty dialog listener; the delete confirmation uses it for its "no" button.
 */
package com.evreno.activities

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }

}
