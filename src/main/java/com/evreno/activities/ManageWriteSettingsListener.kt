package com.evreno.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.evreno.helpers.Constants

class ManageWriteSettingsListener(private val builder: AlertDialog.Builder, private val activity: EditSetShareActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        val context = builder.context
        // The package URI opens this app's own write-settings page, and the result returns to the
        // activity under WRITE_SETTINGS.
        intent.data = Uri.fromParts("package", context.packageName, null)
        activity.startActivityForResult(intent, Constants.WRITE_SETTINGS)
    }

}
