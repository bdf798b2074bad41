/*
 * Shows a yes/no confirmation before deleting the current ringtone; "yes" runs
 * DeleteConfirmListener and "no" does nothing.
 */
package com.evreno.activities

import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evreno.R

class DeleteButtonListener(private val activity: EditSetShareActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        // Ignores taps within 1000 ms of the last accepted one, so a second tap 400 ms later opens
        // no second dialog.
        if (SystemClock.elapsedRealtime() - this.activity.mLastClick > 1000) {
            this.activity.mLastClick = SystemClock.elapsedRealtime()
            val alertDialogBuilder = AlertDialog.Builder(this.activity, R.style.CustomDialogTheme).apply {
                setTitle(R.string.delete_alert)
                setMessage(R.string.delete_item)
                setPositiveButton(R.string.yes, DeleteConfirmListener(this@DeleteButtonListener.activity))
                setNegativeButton(R.string.no, CancelClickListener)
                show()
            }
        }
    }

}
