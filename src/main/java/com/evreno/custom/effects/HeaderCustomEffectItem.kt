/*
 * A checkable header for the effect list, carrying an Int icon beside its text.
 */
package com.evreno.custom.effects

class HeaderCustomEffectItem(val icon: Int, txt: String) : CustomEffectItem(txt) {
    var isChecked: Boolean = false
}
