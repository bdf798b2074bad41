/*
 * Formats an integer seek value divided by 100, so 250 gives "2.5".
 */
package com.evreno.helpers

class SeekHelper {
    companion object {
        fun getStringSeekInt(data: Int): String {
            return (data.toFloat() / 100).toString()
        }

    }
}
