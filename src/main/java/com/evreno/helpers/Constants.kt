/*
 * Holds distinct integer constants numbered 0 to 24. Their names pair permission requests with
 * matching denied outcomes and also cover picking a contact, deleting a record and finishing.
 * Because every value is unique, a code received later can be matched to exactly one of these
 * cases.
 */
package com.evreno.helpers

class Constants {
    /**
     * As const vals in a companion object, these are compile-time constants read as Constants.NAME
     * without an instance.
     */
    companion object {
        const val RECORD_PERMISSION = 0
        const val RECORD_PERMISSION_ENABLE = 1
        const val WRITE_CONT = 2
        const val RECORD_PERMISSION_DENIED = 3
        const val RECORD_PERMISSION_FAVORITES = 4
        const val RECORD_PERMISSION_FAVORITES_DENIED = 5
        const val PICK_CONTACT = 6
        const val WRITE_EXT_MEM = 7
        const val WRITE_EXT_MEM_DENIED = 8
        const val WRITE_CONT_DENIED = 9
        const val WRITE_EXT_DENIED = 10
        const val RECORD_AUDIO_PERMISSION = 11
        const val PERMISSION_MIC = 12
        const val PERMISSION_WRITE = 13
        const val RECORD_AUDIO_PERMISSION_DENIED = 14
        const val PERMISSION_MIC_DENIED = 15
        const val PERMISSION_WRITE_DENIED = 16
        const val WRITE_SETTINGS = 17
        const val WRITE_CONTACTS_AND_STORAGE = 18
        const val WRITE_EXT = 19
        const val WRITE_CONTACTS_AND_STORAGE_DENIED = 20
        const val WRITE_PERMISSION = 21
        const val WRITE_PERMISSION_DENIED = 22
        const val DELETE_RECORD = 23
        const val FINISH = 24
    }
}
