/*
 * On confirmation, deletes the ringtone's file, stores its name and a deleted flag in
 * MainActivity's static fields, and closes the editor.
 */
package com.evreno.activities

import android.content.DialogInterface
import com.evreno.helpers.FileManager

class DeleteConfirmListener(private val activity: EditSetShareActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Throws if no ringtone is loaded.
        val ringtone = this.activity.ringtone ?: throw NullPointerException()
        FileManager.deleteFile(ringtone.pathSong)
        MainActivity.deletedName = ringtone.name
        MainActivity.deleted = true
        this.activity.finish()
        this.activity.finish()
    }

}
