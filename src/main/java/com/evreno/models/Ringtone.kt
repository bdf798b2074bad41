/*
 * Serializable song record; only name and fromPath count in data-class equality and copy.
 */
package com.evreno.models

import java.io.Serializable

data class Ringtone(
    var name: String,
    var fromPath: Boolean
) : Serializable {
    var rawSong: Int = 0
    var pathSong: String = ""
    var favorite: Boolean = false
    var isPlayed: Boolean = false
}
