/*
 * Immutable pair of a name and a favorites flag, compared by value.
 */
package com.evreno.models

data class RingtonePref(
    val name: String,
    val favorites: Boolean
)
